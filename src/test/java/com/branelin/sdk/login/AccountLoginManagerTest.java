/*
 * Drives AccountLoginManager through device, email and phone logins, binding, listeners, retention
 * dates and error mapping, against two local servers. setUp starts an SdkServer and points
 * ApiFactory at it. A test that must see request bodies or force replies calls recording(), which
 * repoints ApiFactory at a TestServer that answers with its queued replies in order. withProvider
 * swaps one login type's provider through reflection for the length of a block. Each test waits on
 * an Outcome before it asserts, and tearDown stops both servers.
 */
package com.branelin.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.base.id.Puid;
import com.base.network.HeaderManager;
import com.base.util.encrypt.MD5Util;
import com.base.util.io.PreferencesUtil;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.TestHost;
import com.branelin.sdk.TestServer;
import com.branelin.sdk.login.account.AccountStore;
import com.branelin.sdk.login.email.EmailLogin;
import com.branelin.sdk.login.phone.PhoneLoginManager;
import com.branelin.sdk.net.ApiFactory;
import com.branelin.server.SdkServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AccountLoginManagerTest {
    private SdkServer server;
    private TestServer testServer;
    private Activity activity;
    /**
     * Tests remove the listeners they add and restore the providers they swap in finally blocks,
     * so nothing they add outlives the test.
     */
    private final AccountLoginManager manager = AccountLoginManager.getInstance();

    @Before
    public void setUp() throws Exception {
        // A fresh SdkServer for each test; its URL is the SDK's server address until recording()
        // changes it.
        server = SdkServer.start(0);
        testServer = new TestServer();
        ApiFactory.getInstance().setServerUrl(server.getUrl());
        // No meta-data pairs are passed, so the app manifest carries only the Play services
        // version.
        activity = TestHost.activity();
    }

    @After
    public void tearDown() {
        server.stop();
        testServer.stop();
    }

    /** Points the SDK at the recording server. */
    private TestServer recording() {
        // Lasts only for the rest of the test: setUp sets the SdkServer address again before the
        // next one.
        ApiFactory.getInstance().setServerUrl(testServer.url());
        return testServer;
    }

    /**
     * A successful login body with data id 9 and session token s9, using the given type and id as
     * both the login account and the only linked account; s9 is what the 5005 test expects back as
     * relogin_token.
     */
    static String loginReply(String type, String id) {
        return "{\"state\":{\"code\":0},\"data\":{\"id\":\"9\",\"session_token\":\"s9\",\"login_account\":"
                + "{\"type\":\"" + type + "\",\"id\":\"" + id + "\"},\"linked_accounts\":[{\"type\":\"" + type + "\",\"id\":\"" + id + "\"}]}}";
    }

    /**
     * Parses a recorded request body and returns its link_account object; a body that is not JSON
     * or lacks that key throws.
     */
    static JSONObject linkAccount(TestServer.Request request) throws Exception {
        return new JSONObject(request.body).getJSONObject("link_account");
    }

    private Outcome login(LoginInfo.AccountType type) throws Exception {
        Outcome outcome = new Outcome();
        manager.login2(activity, type, true, null, outcome);
        return outcome.await();
    }

    /** Replaces the provider of a type for one block, as a provider that fails with the error or cancels. */
    @SuppressWarnings("unchecked")
    private void withProvider(final LoginInfo.AccountType type, final BranelinSDKError error, ThrowingRunnable block) throws Exception {
        // providersByType is keyed by type.getValue(); the same key is used to save, replace and
        // restore the entry.
        Field field = AccountLoginManager.class.getDeclaredField("providersByType");
        field.setAccessible(true);
        Map<String, AccountLoginManager.AccountProvider> providers = (Map<String, AccountLoginManager.AccountProvider>) field.get(manager);
        AccountLoginManager.AccountProvider saved = providers.get(type.getValue());
        final AdditionLoginProvider<LoginInfo> provider = new AdditionLoginProvider<LoginInfo>() {
            @Override
            public void login(Activity a, LoginCallback<LoginInfo> callback) {
                // A null error makes the fake provider cancel; otherwise it fails with that error,
                // so no login through it ever yields a LoginInfo.
                if (error == null) {
                    callback.onCancel();
                } else {
                    callback.onFail(error);
                }
            }

            @Override
            public void silentLogin(Activity a, LoginCallback<LoginInfo> callback) {
                // Silent and interactive logins give the same cancel or failure.
                login(a, callback);
            }

            // Never calls its callback.
            @Override
            public void logout(Activity a, LogoutCallback callback) {
            }
        };
        providers.put(type.getValue(), new AccountLoginManager.AccountProvider() {
            @Override
            public LoginInfo.AccountType getAccountType() {
                return type;
            }

            @Override
            public AdditionLoginProvider getProvider() {
                return provider;
            }
        });
        try {
            block.run();
        } finally {
            // Restored even when the block throws, so a failed assertion can't leave the fake in
            // place for later logins.
            providers.put(type.getValue(), saved);
        }
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void deviceLoginSavesAccountSetsSessionAndLastType() throws Exception {
        // Robolectric gives each test fresh app storage, so no last type exists before the first
        // login.
        assertNull(manager.getLastLoginType(activity));

        Outcome outcome = new Outcome();
        manager.loginAsDevice(activity, outcome);
        outcome.await();

        assertTrue(String.valueOf(outcome.error), outcome.success);
        assertEquals(LoginInfo.AccountType.DEVICE, outcome.account.getLoginInfo().getAccountType());
        assertEquals(Puid.getPuid(activity), outcome.account.getLoginInfo().getAccountId());
        assertEquals(outcome.account.getId(), AccountStore.from(activity).getLastAccount().getId());
        // The session token from the login is also installed as the session-token request header.
        assertEquals(outcome.account.getSessionToken(), HeaderManager.getInstance().getHeadersMap().get("session-token"));
        assertEquals(LoginInfo.AccountType.DEVICE, manager.getLastLoginType(activity));
    }

    @Test
    public void emailLoginSendsCodeOrMd5Password() throws Exception {
        // Two queued replies, one for each login below; recording is needed to read the
        // link_account the client sent.
        recording().reply(200, loginReply("EMAIL", "a@b.c")).reply(200, loginReply("EMAIL", "a@b.c"));

        EmailLogin.configure(true, "a@b.c", null, "1234");
        assertTrue(login(LoginInfo.AccountType.EMAIL).success);
        JSONObject byCode = linkAccount(testServer.last());
        assertEquals("EMAIL", byCode.getString("type"));
        assertEquals("a@b.c", byCode.getString("id"));
        assertEquals("EMAIL_CODE_AUTH", byCode.getJSONObject("auth").getString("method"));
        assertEquals("1234", byCode.getJSONObject("auth").getJSONObject("params").getString("code"));

        EmailLogin.configure(false, "a@b.c", "pw", null);
        assertTrue(login(LoginInfo.AccountType.EMAIL).success);
        JSONObject auth = linkAccount(testServer.last()).getJSONObject("auth");
        assertEquals("EMAIL_PASSWORD_AUTH", auth.getString("method"));
        assertEquals(MD5Util.getMD5String("$a@b.c$pw"), auth.getJSONObject("params").getString("password"));
    }

    @Test
    public void phoneLoginSendsNumberAndCodeAndRejectsMissingOnes() throws Exception {
        recording().reply(200, loginReply("PHONE", "13800000000"));
        Outcome outcome = new Outcome();
        manager.loginWithPhone(activity, "13800000000", "5678", "AC1", outcome);
        assertTrue(outcome.await().success);
        JSONObject request = new JSONObject(testServer.last().body);
        JSONObject login = request.getJSONObject("link_account");
        assertEquals("PHONE", login.getString("type"));
        assertEquals("13800000000", login.getString("id"));
        assertEquals("5678", login.getJSONObject("auth").getJSONObject("params").getString("code"));
        assertEquals("AC1", login.getString("active_code"));
        assertEquals(1, request.getInt("create_account"));

        // Without a code or active code the call fails with 10060, and the request count staying
        // at 1 shows no request was sent for it.
        Outcome missing = new Outcome();
        manager.loginWithPhone(activity, "13800000000", null, null, missing);
        assertEquals(10060, missing.await().error.getClientCode());
        assertEquals(1, testServer.requests.size());
    }

    @Test
    public void providerFailure10012ReloginsWithStoredSession() throws Exception {
        BranelinSDKError networkError = BranelinSDKError.newBuilder(10012).build();
        // No account is stored yet in this test, so the provider's 10012 ends the login with
        // 10021.
        withProvider(LoginInfo.AccountType.DEVICE, networkError, () ->
                assertEquals(10021, login(LoginInfo.AccountType.DEVICE).error.getClientCode()));

        // A real login through the SdkServer stores an account with a session token.
        assertTrue(login(LoginInfo.AccountType.DEVICE).success);
        String sessionToken = AccountStore.from(activity).getLastAccount().getSessionToken();
        // Same failing provider, but now the login succeeds with the session token stored just
        // above.
        withProvider(LoginInfo.AccountType.DEVICE, networkError, () -> {
            Outcome relogin = login(LoginInfo.AccountType.DEVICE);
            assertTrue(String.valueOf(relogin.error), relogin.success);
            assertEquals(sessionToken, relogin.account.getSessionToken());
        });
        // For the email type, the same provider error gives 10025 instead.
        withProvider(LoginInfo.AccountType.EMAIL, networkError, () ->
                assertEquals(10025, login(LoginInfo.AccountType.EMAIL).error.getClientCode()));
    }

    @Test
    public void serverCode5005ReloginsOnceThenFails() throws Exception {
        String puid = Puid.getPuid(activity);
        String expired = "{\"state\":{\"code\":5005,\"message\":\"expired\"}}";
        // Three replies: the first login succeeds; the second login's first request gets 5005, and
        // its relogin request gets a success.
        recording().reply(200, loginReply("DEVICE", puid)).reply(200, expired).reply(200, loginReply("DEVICE", puid));
        assertTrue(login(LoginInfo.AccountType.DEVICE).success);

        assertTrue(login(LoginInfo.AccountType.DEVICE).success);
        // The relogin token is s9, the session_token of the first reply, and create_account is 0
        // for the relogin.
        JSONObject relogin = linkAccount(testServer.last());
        assertEquals("RELOGIN_AUTH", relogin.getJSONObject("auth").getString("method"));
        assertEquals("s9", relogin.getJSONObject("auth").getJSONObject("params").getString("relogin_token"));
        assertEquals(0, new JSONObject(testServer.last().body).getInt("create_account"));

        // Two 5005 replies: the third login's request and its one relogin both fail, giving 10014
        // with 5005 as the underlying code.
        testServer.reply(200, expired).reply(200, expired);
        Outcome failed = login(LoginInfo.AccountType.DEVICE);
        assertEquals(10014, failed.error.getClientCode());
        assertEquals(5005, failed.error.getUnderlyingCode());
        // 1 + 2 + 2 = 5 requests: a login that meets 5005 tries relogin once and no more.
        assertEquals(5, testServer.requests.size());
    }

    @Test
    public void bindAddsLoginTypeToCurrentAccount() throws Exception {
        // Before any login in this test: the UNKNOWN type gives 10025, and a real type with no
        // account gives 10021.
        Outcome unknown = new Outcome();
        manager.bindAdditionAccount(activity, LoginInfo.AccountType.UNKNOWN, unknown);
        assertEquals(10025, unknown.await().error.getClientCode());
        Outcome notLoggedIn = new Outcome();
        manager.bindAdditionAccount(activity, LoginInfo.AccountType.DEVICE, notLoggedIn);
        assertEquals(10021, notLoggedIn.await().error.getClientCode());

        // The listener releases one permit per state change; each tryAcquire waits up to 5 seconds
        // for the next one.
        Semaphore changes = new Semaphore(0);
        AccountLoginManager.LoginStateListener listener = changes::release;
        manager.addListener(listener);
        try {
            assertTrue(login(LoginInfo.AccountType.DEVICE).success);
            assertTrue(changes.tryAcquire(5, TimeUnit.SECONDS));
            EmailLogin.configure(false, "bind@b.c", "pw", null);
            Outcome bind = new Outcome();
            manager.bindAdditionAccount(activity, LoginInfo.AccountType.EMAIL, bind);
            assertTrue(String.valueOf(bind.await().error), bind.success);
            assertTrue(AccountStore.from(activity).getCurrentAccount().isType(LoginInfo.AccountType.EMAIL));
            assertTrue(changes.tryAcquire(5, TimeUnit.SECONDS));

            // As after a restart: the stored current account is there, no server login ran here.
            manager.setCurrentAccount(null);
            // The phone number and code used by the phone bind below.
            PhoneLoginManager.setPhoneAndCode("13800000000", "1");
            Outcome afterRestart = new Outcome();
            manager.bindAdditionAccount(activity, LoginInfo.AccountType.PHONE, afterRestart);
            assertTrue(String.valueOf(afterRestart.await().error), afterRestart.success);
            assertTrue(AccountStore.from(activity).getCurrentAccount().isType(LoginInfo.AccountType.PHONE));
            assertTrue(changes.tryAcquire(5, TimeUnit.SECONDS));

            // With the SdkServer stopped, binding DEVICE, the type this account logged in with,
            // must still succeed.
            server.stop();
            Outcome sameType = new Outcome();
            manager.bindAdditionAccount(activity, LoginInfo.AccountType.DEVICE, sameType);
            assertTrue(sameType.await().success);
        } finally {
            // Removed in finally so a failed assertion doesn't leave the listener on the manager.
            manager.removeListener(listener);
        }
    }

    @Test
    public void removedListenerHearsNoMoreChanges() throws Exception {
        Semaphore removed = new Semaphore(0);
        Semaphore kept = new Semaphore(0);
        AccountLoginManager.LoginStateListener removedListener = removed::release;
        AccountLoginManager.LoginStateListener keptListener = kept::release;
        manager.addListener(removedListener);
        // Login results are not checked here, only the listener calls.
        login(LoginInfo.AccountType.DEVICE);
        assertTrue(removed.tryAcquire(5, TimeUnit.SECONDS));
        manager.removeListener(removedListener);
        manager.addListener(keptListener);
        try {
            login(LoginInfo.AccountType.DEVICE);
            assertTrue(kept.tryAcquire(5, TimeUnit.SECONDS));
            // Checked after kept fired for the second login: removed got nothing from that login.
            assertEquals(0, removed.availablePermits());
        } finally {
            manager.removeListener(keptListener);
        }
    }

    @Test
    public void retentionEventsSentOnceOnTargetDays() throws Exception {
        // Dates are compared as yyyyMMdd strings in the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Calendar day = Calendar.getInstance();
        String today = format.format(day.getTime());
        day.add(Calendar.DATE, 1);
        String tomorrow = format.format(day.getTime());
        // 1 day and then 5 more, so the seven-day date is today plus 6.
        day.add(Calendar.DATE, 5);
        String sixDaysOn = format.format(day.getTime());

        // The first login stores today plus 1 and today plus 6 as the two target dates, with
        // neither retention flag set.
        login(LoginInfo.AccountType.DEVICE);
        assertEquals(tomorrow, PreferencesUtil.getString(activity, "login_pre", "first_login_next_two_date", null));
        assertEquals(sixDaysOn, PreferencesUtil.getString(activity, "login_pre", "first_login_next_seven_date", null));
        assertFalse(PreferencesUtil.getBoolean(activity, "login_pre", "finish_two_retention", false));

        // Moving a target date to today makes the next login fall on that day, which sets that
        // flag while the other stays false.
        PreferencesUtil.putString(activity, "login_pre", "first_login_next_two_date", today);
        login(LoginInfo.AccountType.DEVICE);
        assertTrue(PreferencesUtil.getBoolean(activity, "login_pre", "finish_two_retention", false));
        assertFalse(PreferencesUtil.getBoolean(activity, "login_pre", "finish_seven_retention", false));

        PreferencesUtil.putString(activity, "login_pre", "first_login_next_seven_date", today);
        login(LoginInfo.AccountType.DEVICE);
        assertTrue(PreferencesUtil.getBoolean(activity, "login_pre", "finish_seven_retention", false));
    }

    @Test
    public void serverLoginErrorsMapToClientCodes() throws Exception {
        // Four replies, one for each login below, in order: HTTP 500, a dropped connection, a body
        // with no state, and state 0 with empty data.
        recording().reply(500, "oops").drop().reply(200, "{}").reply(200, "{\"state\":{\"code\":0},\"data\":{}}");
        Outcome http = login(LoginInfo.AccountType.DEVICE);
        // The 500 maps to 10013 with 500 kept as the underlying code; the drop gives 10012, the
        // missing state 10014 and the empty data 10015.
        assertEquals(10013, http.error.getClientCode());
        assertEquals(500, http.error.getUnderlyingCode());
        assertEquals(10012, login(LoginInfo.AccountType.DEVICE).error.getClientCode());
        assertEquals(10014, login(LoginInfo.AccountType.DEVICE).error.getClientCode());
        assertEquals(10015, login(LoginInfo.AccountType.DEVICE).error.getClientCode());
        // A null error makes the fake provider cancel, which reaches the outcome as cancelled.
        withProvider(LoginInfo.AccountType.DEVICE, null, () ->
                assertTrue(login(LoginInfo.AccountType.DEVICE).cancelled));
    }

    @Test
    public void deviceEmailAndPhoneLogoutsSucceed() throws Exception {
        EmailLogin.configure(true, "a@b.c", null, "1");
        AdditionLoginProvider<?>[] providers = {new AccountLoginManager.DeviceLoginProvider(), EmailLogin.getInstance(), PhoneLoginManager.getInstance()};
        for (AdditionLoginProvider<?> provider : providers) {
            Outcome outcome = new Outcome();
            provider.logout(activity, outcome);
            // finished() is read right after logout returns, with no await, so each of these
            // logouts must report before it returns.
            assertTrue(provider.getClass().getName(), outcome.finished() && outcome.success);
        }
    }
}

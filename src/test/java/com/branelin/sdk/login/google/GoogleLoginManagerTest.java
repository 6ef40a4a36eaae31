/*
 * Robolectric tests of Google Play Games sign-in through GoogleLoginManager and
 * AccountLoginManager.login2, run against a local TestServer. Play services answer on their own
 * thread, so idleUntil() alternates short sleeps with runs of the main looper until a callback
 * lands. loginAnswered() waits for the sign-in activity to start and hands it a result intent.
 * storeLastAccount() seeds the last signed-in account that silentLogin and logout work from.
 * Results are checked through the Outcome, the request body, or the client and underlying error
 * codes.
 */
package com.branelin.sdk.login.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.TestHost;
import com.branelin.sdk.TestServer;
import com.branelin.sdk.login.AccountLoginManager;
import com.branelin.sdk.login.AdditionLoginProvider;
import com.branelin.sdk.login.LoginInfo;
import com.branelin.sdk.login.Outcome;
import com.branelin.sdk.net.ApiFactory;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginManagerTest {
    private TestServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        ApiFactory.getInstance().setServerUrl(server.url());
        // The activity carries the Google client id client-1. The last test removes this same
        // meta-data key to cover a missing id.
        activity = TestHost.activity("branelin.google_play_games_client_id", "client-1");
        zbn.zbc(activity).zbd();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** An account as the sign-in screen hands it back, valid until the given second. */
    private static GoogleSignInAccount account(long expirationTime) throws Exception {
        // The test later reads the id g1 back as the user id and the tokenId id-token as
        // auth.params.id_token.
        return GoogleSignInAccount.zab("{\"id\":\"g1\",\"tokenId\":\"id-token\",\"displayName\":\"Player\","
                + "\"expirationTime\":\"" + expirationTime + "\",\"obfuscatedIdentifier\":\"o1\",\"grantedScopes\":[]}");
    }

    /** Stores an account as the last signed-in one (Play's sign-in store), with the options the SDK signs in with. */
    private void storeLastAccount(long expirationTime) throws Exception {
        zbn.zbc(activity).zbe(new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestProfile().requestIdToken("client-1").build(), account(expirationTime));
    }

    /** Runs silentLogin and returns its outcome: a GoogleAuth or an error. */
    private Object silentLogin() throws InterruptedException {
        // A one-element array lets the anonymous callback hand its result back. Any callback makes
        // it non-null, which ends the wait below.
        final Object[] result = {null};
        GoogleLoginManager.getInstance().silentLogin(activity, new AdditionLoginProvider.LoginCallback<GoogleAuth>() {
            @Override
            public void onSuccess(GoogleAuth auth) {
                result[0] = auth;
            }

            @Override
            public void onFail(BranelinSDKError error) {
                result[0] = error;
            }

            @Override
            public void onCancel() {
                result[0] = "cancel";
            }
        });
        // If no callback arrives within idleUntil's limit, this returns null and the caller's cast
        // or assertion fails.
        idleUntil(() -> result[0] != null);
        return result[0];
    }

    /** Runs the main looper until the condition holds; Play services answer on their own thread. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 100 rounds of a 50 ms sleep plus a looper idle, about five seconds. It
        // returns quietly when the limit is hit, so the caller's own check fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Logs out and returns the error, or null for success. */
    private BranelinSDKError logout() throws InterruptedException {
        Outcome outcome = new Outcome();
        GoogleLoginManager.getInstance().logout(activity, outcome);
        // Idling first lets the main-thread callback run; await() then returns at once or times
        // out after ten seconds.
        idleUntil(outcome::finished);
        return outcome.await().error;
    }

    /** Starts login2(GOOGLE) and answers the sign-in screen with this result. */
    private Outcome loginAnswered(Intent result) throws Exception {
        Outcome outcome = new Outcome();
        AccountLoginManager.getInstance().login2(activity, LoginInfo.AccountType.GOOGLE, true, null, outcome);
        ShadowActivity.IntentForResult[] started = {null};
        // Polls until login2 has started the sign-in activity, which may happen only after Play
        // services reply; the assignment inside the lambda keeps the started intent.
        idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        Intent signIn = started[0].intent;
        // Delivers the result to the activity as the reply to that intent. A null result becomes a
        // RESULT_OK reply with no data.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, result);
        return outcome.await();
    }

    @Test
    public void signInResultEndsInServerLogin() throws Exception {
        server.reply(200, "{\"state\":{\"code\":0},\"data\":{\"id\":\"3\",\"session_token\":\"s3\","
                + "\"login_account\":{\"type\":\"GOOGLE\",\"id\":\"g1\"}}}");
        // The large expiry keeps the account valid for the whole test.
        GoogleSignInAccount account = account(4102444800L);

        Outcome outcome = loginAnswered(new Intent().putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS));

        assertTrue(String.valueOf(outcome.error), outcome.success);
        JSONObject login = new JSONObject(server.last().body).getJSONObject("link_account");
        assertEquals("g1", login.getString("id"));
        assertEquals("GOOGLE_PLAY_GAMES_AUTH", login.getJSONObject("auth").getString("method"));
        assertEquals("id-token", login.getJSONObject("auth").getJSONObject("params").getString("id_token"));
    }

    @Test
    public void cancelledAndFailedSignIns() throws Exception {
        // Each answer leads to a different end: status 12501 to cancel, status 7 to client code
        // 10018 with 7 kept as the underlying code, and no data at all to 10017.
        assertTrue(loginAnswered(new Intent().putExtra("googleSignInStatus", new Status(12501))).cancelled);
        BranelinSDKError network = loginAnswered(new Intent().putExtra("googleSignInStatus", new Status(7))).error;
        assertEquals(10018, network.getClientCode());
        assertEquals(7, network.getUnderlyingCode());
        assertEquals(10017, loginAnswered(null).error.getClientCode());
    }

    @Test
    public void silentLoginSignsOutExpiredAccountElseRunsClientSignIn() throws Exception {
        // A valid stored account gives a GoogleAuth for g1. With expiry 1 the account is already
        // expired, which gives 10016 and removes it from the sign-in store.
        storeLastAccount(4102444800L);
        assertEquals("g1", ((GoogleAuth) silentLogin()).getUserId());

        storeLastAccount(1L);
        assertEquals(10016, ((BranelinSDKError) silentLogin()).getClientCode());
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    @Test
    public void logoutClearsSignInAndReportsBack() throws Exception {
        storeLastAccount(4102444800L);
        // Play services are absent on the test host, so the sign-out call itself reports 10017.
        assertEquals(10017, logout().getClientCode());
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    @Test
    public void withoutClientIdLoginAndLogoutFail() throws Exception {
        // Removing the client id from the app's meta-data makes login fail with 10028 and logout
        // with 10017.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData
                .remove("branelin.google_play_games_client_id");
        Outcome outcome = new Outcome();
        AccountLoginManager.getInstance().login2(activity, LoginInfo.AccountType.GOOGLE, true, null, outcome);
        assertEquals(10028, outcome.await().error.getClientCode());
        assertEquals(10017, logout().getClientCode());
    }
}

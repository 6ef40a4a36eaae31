/*
 * Robolectric tests of the Facebook login path: login2 with the FACEBOOK type,
 * FacebookLogin.silentLogin, the activity-result hand-off and logout. setUp initialises the
 * Facebook SDK and registers FacebookActivity the way a host app would. signInToFacebook() places
 * a current access token and profile in the Facebook SDK for the login to use. The tests then
 * check the link_account the TestServer received, or the Outcome's error code, cancel flag or
 * success.
 */
package com.branelin.sdk.login.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;

import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.TestHost;
import com.branelin.sdk.TestServer;
import com.branelin.sdk.login.AccountLoginManager;
import com.branelin.sdk.login.AdditionLoginProvider;
import com.branelin.sdk.login.LoginInfo;
import com.branelin.sdk.login.Outcome;
import com.branelin.sdk.net.ApiFactory;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {
    /**
     * State code 0 with a data object holding a session token and the FACEBOOK login account,
     * served to the tests whose login reaches the server.
     */
    private static final String LOGIN_REPLY = "{\"state\":{\"code\":0},\"data\":{\"id\":\"4\",\"session_token\":\"s4\","
            + "\"login_account\":{\"type\":\"FACEBOOK\",\"id\":\"fb-user\"}}}";
    private TestServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        ApiFactory.getInstance().setServerUrl(server.url());
        activity = TestHost.activity();
        // The host app's part: initialise the Facebook SDK and declare its login activity.
        FacebookSdk.setApplicationId("1234");
        FacebookSdk.setClientToken("client-token");
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        // Adds FacebookActivity to the shadow package manager so it resolves when a login screen
        // is started.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName(activity, FacebookActivity.class));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void signInToFacebook() {
        // The token expires 3 600 000 ms (one hour) after now, so it is still valid during the
        // test. Its user id fb-user is what the server login should send as link_account.id.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "1234", "fb-user", Collections.singleton("public_profile"),
                null, null, null, new Date(System.currentTimeMillis() + 3600_000L), null, null));
        // The profile's full name, Ann Lee, is expected as auth.params.nickname.
        Profile.setCurrentProfile(new Profile("fb-user", "Ann", null, "Lee", "Ann Lee", null));
    }

    @Test
    public void currentTokenEndsInServerLogin() throws Exception {
        server.reply(200, LOGIN_REPLY);
        signInToFacebook();
        Outcome outcome = new Outcome();
        AccountLoginManager.getInstance().login2(activity, LoginInfo.AccountType.FACEBOOK, true, null, outcome);

        assertTrue(String.valueOf(outcome.await().error), outcome.success);
        JSONObject login = new JSONObject(server.last().body).getJSONObject("link_account");
        assertEquals("fb-user", login.getString("id"));
        assertEquals("FACEBOOK_AUTH", login.getJSONObject("auth").getString("method"));
        assertEquals("fb-token", login.getJSONObject("auth").getJSONObject("params").getString("user_token"));
        assertEquals("Ann Lee", login.getJSONObject("auth").getJSONObject("params").getString("nickname"));
    }

    @Test
    public void cachedTokenWithoutProfileLogsInAndIgnoresActivityResult() throws Exception {
        server.reply(200, LOGIN_REPLY);
        signInToFacebook();
        // Keeping the token but dropping the profile checks that login still goes through, only
        // without a nickname.
        Profile.setCurrentProfile(null);
        // With no callback manager set, the activity result below is not claimed, so
        // onActivityResult returns false.
        FacebookLogin.getInstance().setCallbackManager(null);
        Outcome outcome = new Outcome();
        AccountLoginManager.getInstance().login2(activity, LoginInfo.AccountType.FACEBOOK, true, null, outcome);

        assertTrue(String.valueOf(outcome.await().error), outcome.success);
        JSONObject params = new JSONObject(server.last().body).getJSONObject("link_account").getJSONObject("auth").getJSONObject("params");
        assertEquals("fb-token", params.getString("user_token"));
        assertFalse(params.has("nickname"));
        assertFalse(FacebookLogin.getInstance().onActivityResult(activity, 64206, Activity.RESULT_OK, null));
    }

    @Test
    public void silentLoginWithoutTokenFailsWithoutLoginScreen() throws Exception {
        // With no token, silent login has nothing to use: the test expects client code 10058 and
        // no activity started for a result.
        AccessToken.setCurrentAccessToken(null);
        final Outcome outcome = new Outcome();
        // silentLogin takes a typed LoginCallback, so this adapter forwards each of its three
        // outcomes to the Outcome's matching method.
        FacebookLogin.getInstance().silentLogin(activity, new AdditionLoginProvider.LoginCallback<FacebookAuth>() {
            @Override
            public void onSuccess(FacebookAuth result) {
                outcome.onSuccess();
            }

            @Override
            public void onFail(BranelinSDKError error) {
                outcome.onFail(error);
            }

            @Override
            public void onCancel() {
                outcome.onCancel();
            }
        });

        assertEquals(10058, outcome.await().error.getClientCode());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void cancelledLoginScreenReachesOnCancel() throws Exception {
        AccessToken.setCurrentAccessToken(null);
        Outcome outcome = new Outcome();
        AccountLoginManager.getInstance().login2(activity, LoginInfo.AccountType.FACEBOOK, true, null, outcome);
        // The request code chosen for the login screen is read back, so the cancel below is
        // delivered as the reply to that same request.
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;

        // RESULT_CANCELED with no data stands for the user backing out of the Facebook screen.
        FacebookLogin.getInstance().onActivityResult(activity, requestCode, Activity.RESULT_CANCELED, null);

        assertTrue(outcome.await().cancelled);
    }

    @Test
    public void logoutDropsTokenAndReportsBack() {
        signInToFacebook();
        Outcome outcome = new Outcome();
        // Logout reports back before this call returns, because the test checks finished() without
        // awaiting.
        FacebookLogin.getInstance().logout(activity, outcome);
        assertTrue(outcome.finished() && outcome.success);
        // Logout must also clear the current access token.
        assertNull(AccessToken.getCurrentAccessToken());
    }
}

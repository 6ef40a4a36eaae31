/*
 * Robolectric tests that drive AccountLoginManager.login2 for the external, platform and WeChat
 * account types against a local TestServer, then read the login request the server received. Each
 * test queues server replies, starts a login through login() and waits on its Outcome. sentLogin()
 * pulls the link_account object out of the last request body. For WeChat the test puts a WeChat
 * package on the shadow package manager and answers the login itself by calling
 * WeChatLoginManager.onResp.
 */
package com.branelin.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.branelin.sdk.TestHost;
import com.branelin.sdk.TestServer;
import com.branelin.sdk.login.external.ExternalLoginManager;
import com.branelin.sdk.login.platform.PlatformLoginManager;
import com.branelin.sdk.login.wechat.WeChatLoginManager;
import com.branelin.sdk.net.ApiFactory;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ProviderLoginTest {
    private TestServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Points the SDK's API factory at this test's server so the login requests reach it.
        ApiFactory.getInstance().setServerUrl(server.url());
        activity = TestHost.activity("branelin.wechat_app_id", "wx-app");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Outcome login(LoginInfo.AccountType type) {
        Outcome outcome = new Outcome();
        AccountLoginManager.getInstance().login2(activity, type, true, null, outcome);
        return outcome;
    }

    private JSONObject sentLogin() throws Exception {
        // Only the most recent request is read, so each assertion refers to the login that ran
        // just before it.
        return new JSONObject(server.last().body).getJSONObject("link_account");
    }

    @Test
    public void externalAndPlatformLoginsSendTheGamesAccount() throws Exception {
        // Two replies are queued, one for each login in this test, and the logins run in that same
        // order.
        server.reply(200, AccountLoginManagerTest.loginReply("EXTERNAL", "ext-1"))
                .reply(200, AccountLoginManagerTest.loginReply("PLATFORM", "plat-1"));

        // The id and token given to configure are expected back unchanged in the request: the id
        // as link_account.id and the token as auth.params.user_token.
        ExternalLoginManager.configure("ext-1", "ext-token");
        assertTrue(login(LoginInfo.AccountType.EXTERNAL).await().success);
        assertEquals("EXTERNAL", sentLogin().getString("type"));
        assertEquals("ext-1", sentLogin().getString("id"));
        assertEquals("ext-token", sentLogin().getJSONObject("auth").getJSONObject("params").getString("user_token"));

        PlatformLoginManager.configure("plat-1", "plat-token");
        assertTrue(login(LoginInfo.AccountType.PLATFORM).await().success);
        assertEquals("PLATFORM", sentLogin().getString("type"));
        assertEquals("plat-1", sentLogin().getString("id"));
        assertEquals("PLATFORM_AUTH", sentLogin().getJSONObject("auth").getString("method"));
        assertEquals("plat-token", sentLogin().getJSONObject("auth").getJSONObject("params").getString("user_token"));
    }

    /** WeChat installed on the device. */
    private void installWeChat() throws Exception {
        // Reads the WeChat SDK's own WX_APP_SIGNATURE constant by reflection, so the fake package
        // is signed with exactly that value instead of a made-up one.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        // Registers the package with Robolectric's package manager, so com.tencent.mm shows as
        // installed to code that queries it.
        shadowOf(activity.getPackageManager()).installPackage(weChat);
    }

    private static SendAuth.Resp reply(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }

    @Test
    public void weChatReplyEndsInServerLoginOrCancel() throws Exception {
        installWeChat();
        server.reply(200, AccountLoginManagerTest.loginReply("WECHAT", "wx-user"));
        Outcome granted = login(LoginInfo.AccountType.WECHAT);
        // No WeChat app runs here, so the test delivers the authorization reply itself; its code
        // should come back as auth.params.code in the server login.
        WeChatLoginManager.getInstance().onResp(reply(BaseResp.ErrCode.ERR_OK, "wx-code"));
        // The assertion message is the Outcome's error, so a failed login shows why it failed.
        assertTrue(String.valueOf(granted.await().error), granted.success);
        assertEquals("WECHAT", sentLogin().getString("type"));
        assertEquals("wx-code", sentLogin().getJSONObject("auth").getJSONObject("params").getString("code"));

        Outcome cancelled = login(LoginInfo.AccountType.WECHAT);
        // A cancel reply carries no code, and no server reply is queued for this login; the
        // Outcome should end as cancelled.
        WeChatLoginManager.getInstance().onResp(reply(BaseResp.ErrCode.ERR_USER_CANCEL, null));
        assertTrue(cancelled.await().cancelled);
    }
}

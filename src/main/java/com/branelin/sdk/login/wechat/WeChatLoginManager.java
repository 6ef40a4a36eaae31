/*
 * Signs in through the WeChat app in two halves joined by pendingCallback. login reads the app id
 * from the manifest, checks that WeChat is installed, registers the app, stores the callback and
 * sends an auth request. onResp later takes and clears that callback and reports success with the
 * returned code, a cancel, or a failure. A failure before sending, or a send WeChat refuses, goes
 * through fail with its own client code. Only one request is tracked, so a second login before the
 * reply replaces the first callback.
 */
package com.branelin.sdk.login.wechat;

import android.app.Activity;

import com.base.util.LogUtil;
import com.base.util.StringUtil;
import com.branelin.core.BranelinSDKEvents;
import com.branelin.core.BranelinSDKModuleInfo;
import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.config.ConfigHelper;
import com.branelin.sdk.login.AdditionLoginProvider;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat sign-in. login sends WeChat's auth request; WeChat answers the host app's WeChat entry
 * activity (WXEntryActivity), whose onResp hands the reply to onResp here.
 */
public class WeChatLoginManager extends AdditionLoginProvider<WeChatAuth> {
    private WeChatLoginManager() {
    }

    private static class SingletonHolder {
        static WeChatLoginManager instance = new WeChatLoginManager();
    }

    public static WeChatLoginManager getInstance() {
        return SingletonHolder.instance;
    }

    // Callback of the auth request still waiting for WeChat's reply.
    LoginCallback<WeChatAuth> pendingCallback = null;

    @Override
    public void login(Activity activity, LoginCallback<WeChatAuth> callback) {
        BranelinSDKEvents.logSDKInfo("SDK_WeChatLogin", new BranelinSDKModuleInfo("sdk", "wechatlogin"));
        // The empty default makes a missing meta-data entry, or a null activity, end in the 10062
        // failure below.
        String appId = ConfigHelper.getString(ConfigHelper.ConfigKey.KEY_WECHAT_APP_ID, activity, "");
        if (StringUtil.isBlank(appId)) {
            fail(callback, 10062, "WeChat ConfigError");
            return;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId, true);
        if (!api.isWXAppInstalled()) {
            fail(callback, 10063, "WeChatNotInstalled");
            return;
        }
        api.registerApp(appId);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "branelin_login";
        // Stored before sendReq so the reply, which arrives later through onResp, finds it. It is
        // cleared again if sending fails, so no old callback fires later.
        pendingCallback = callback;
        if (!api.sendReq(req)) {
            pendingCallback = null;
            fail(callback, 10064, "WeChatSendAuthFail");
        }
    }

    /**
     * WeChat gives no sign-in without its own screen, so this is the same as login.
     */
    @Override
    public void silentLogin(Activity activity, LoginCallback<WeChatAuth> callback) {
        login(activity, callback);
    }

    /**
     * Called by the host app's WeChat entry activity with WeChat's reply to the auth request.
     */
    public void onResp(BaseResp resp) {
        // Taking and clearing the callback first means each request is answered once. A reply with
        // no pending request, or one that is not an auth reply, is dropped, and the callback is
        // cleared either way.
        final LoginCallback<WeChatAuth> cbNow = pendingCallback;
        pendingCallback = null;
        if (cbNow == null || !(resp instanceof SendAuth.Resp)) {
            return;
        }
        LogUtil.i("WeChat---onResp:" + resp.errCode);
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            cbNow.onSuccess(new WeChatAuth(((SendAuth.Resp) resp).code));
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            cbNow.onCancel();
        } else {
            // Any other WeChat code becomes client code 10064, with WeChat's own code and text
            // kept as the underlying code and message.
            cbNow.onFail(BranelinSDKError.newBuilder(10064).setClientMessage("WeChatAuthFail")
                    .setUnderlyingCode(resp.errCode).setUnderlyingMessage(resp.errStr)
                    .setDomain("SDKErrorDomainSDKClient").build());
        }
    }

    /**
     * With a null callback the failure is silent.
     */
    private void fail(LoginCallback<WeChatAuth> callback, int code, String message) {
        if (callback != null) {
            callback.onFail(BranelinSDKError.newBuilder(code).setClientMessage(message)
                    .setDomain("SDKErrorDomainSDKClient").build());
        }
    }

    @Override
    public void logout(Activity activity, LogoutCallback callback) {
        // Logout only logs and reports success; nothing is sent to WeChat.
        BranelinSDKEvents.logSDKInfo("SDK_WeChatLogout", new BranelinSDKModuleInfo("sdk", "wechatlogin"));
        if (callback != null) {
            callback.onSuccess();
        }
    }
}

/*
 * Logout callback that silentSignIn uses when the last Google account has expired. It ignores how
 * the sign-out went and always fails the pending login with error 10016, so the caller learns of
 * the expiry whether or not the sign-out succeeded.
 */
package com.branelin.sdk.login.google;

import com.branelin.core.info.BranelinSDKError;
import com.branelin.sdk.login.AdditionLoginProvider;

class LastAccountExpiredCallback implements AdditionLoginProvider.LogoutCallback {
    final GoogleLoginManager loginManager;
    final AdditionLoginProvider.LoginCallback callback;

    LastAccountExpiredCallback(GoogleLoginManager loginManager, AdditionLoginProvider.LoginCallback callback) {
        this.loginManager = loginManager;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        if (this.callback != null) {
            this.callback.onFail(BranelinSDKError.newBuilder(10016).setClientMessage("lastGoogleAcccountExpired").setDomain("SDKErrorDomainSDKClient").build());
        }
    }

    @Override
    public void onFail(BranelinSDKError error) {
        if (this.callback != null) {
            this.callback.onFail(BranelinSDKError.newBuilder(10016).setClientMessage("lastGoogleAcccountExpired").setDomain("SDKErrorDomainSDKClient").build());
        }
    }
}

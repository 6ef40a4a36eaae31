package com.branelin.sdk.login;

import android.app.Activity;

import com.branelin.core.info.BranelinSDKError;

/**
 * A login type's provider: it signs the player in with that type and hands back its LoginInfo.
 */
public abstract class AdditionLoginProvider<T extends LoginInfo> {

    public interface LoginCallback<T extends LoginInfo> {
        void onSuccess(T result);

        void onFail(BranelinSDKError error);

        void onCancel();
    }

    public interface LogoutCallback {
        void onSuccess();

        void onFail(BranelinSDKError error);
    }

    public abstract void login(Activity activity, LoginCallback<T> callback);

    public abstract void silentLogin(Activity activity, LoginCallback<T> callback);

    public abstract void logout(Activity activity, LogoutCallback callback);
}

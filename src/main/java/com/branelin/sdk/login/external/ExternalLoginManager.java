/*
 * Hands the game's own account to the SDK as a login. configure stores a user id and token on the
 * singleton. login and silentLogin both log an event and call back at once with an ExternalAuth
 * built from whatever was stored last, so a login before configure yields a null id and token. The
 * type given to the constructor tags both the event names and the auth, which lets
 * PlatformLoginManager reuse all of this with PLATFORM.
 */
package com.branelin.sdk.login.external;

import android.app.Activity;

import com.branelin.core.BranelinSDKEvents;
import com.branelin.core.BranelinSDKModuleInfo;
import com.branelin.sdk.login.AdditionLoginProvider;
import com.branelin.sdk.login.LoginInfo;

import java.util.HashMap;

/**
 * Login with an account the game signed in itself: the game hands in its user id and token with
 * configure, and login hands them back as an ExternalAuth. PlatformLoginManager is the same for
 * platform accounts.
 */
public class ExternalLoginManager extends AdditionLoginProvider<ExternalAuth> {
    private final LoginInfo.AccountType accountType;
    private String userId;
    private String token;

    /**
     * Protected so only subclasses choose another type. Each subclass keeps its own singleton and
     * its own stored id and token.
     */
    protected ExternalLoginManager(LoginInfo.AccountType accountType) {
        this.accountType = accountType;
    }

    private static class InstanceHolder {
        static ExternalLoginManager instance = new ExternalLoginManager(LoginInfo.AccountType.EXTERNAL);
    }

    public static ExternalLoginManager getInstance() {
        return InstanceHolder.instance;
    }

    public static void configure(String userId, String token) {
        getInstance().setAccount(userId, token);
    }

    protected void setAccount(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    @Override
    public void login(Activity activity, final LoginCallback<ExternalAuth> callback) {
        startLogin(false, callback);
    }

    @Override
    public void silentLogin(Activity activity, final LoginCallback<ExternalAuth> callback) {
        startLogin(true, callback);
    }

    private void startLogin(final boolean silent, LoginCallback<ExternalAuth> callback) {
        // The event name comes from the type, for example "SDK_EXTERNALLogin" or
        // "SDK_PLATFORMLogin".
        BranelinSDKEvents.logSDKInfo("SDK_" + accountType.getValue() + "Login", new HashMap() {{
            put("isSilently", silent);
        }}, new BranelinSDKModuleInfo("sdk", "login"));
        if (callback != null) {
            // This path never calls onFail or onCancel, and a null callback means the login is
            // only logged.
            callback.onSuccess(new ExternalAuth(accountType, userId, token));
        }
    }

    @Override
    public void logout(Activity activity, LogoutCallback logoutCallback) {
        // Logout only logs and reports success; the stored id and token stay set.
        BranelinSDKEvents.logSDKInfo("SDK_" + accountType.getValue() + "Logout", new BranelinSDKModuleInfo("sdk", "login"));
        if (logoutCallback != null) {
            logoutCallback.onSuccess();
        }
    }
}

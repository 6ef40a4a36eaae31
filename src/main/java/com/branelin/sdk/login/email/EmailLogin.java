/*
 * Exposes email sign-in as a login provider that makes no network call. configure stores the
 * credentials in one shared instance. login and silentLogin log an analytics event and at once
 * report success with an EmailAuth built from those stored values. logout likewise only logs and
 * reports success.
 */
package com.branelin.sdk.login.email;

import android.app.Activity;

import com.branelin.core.BranelinSDKEvents;
import com.branelin.core.BranelinSDKModuleInfo;
import com.branelin.sdk.login.AdditionLoginProvider;

import java.util.HashMap;

public class EmailLogin extends AdditionLoginProvider<EmailAuth> {
    private boolean useCode;
    private String email;
    private String password;
    private String code;

    private EmailLogin(boolean useCode, String email, String password, String code) {
        this.useCode = useCode;
        this.email = email;
        this.password = password;
        this.code = code;
    }

    /**
     * Stays null until configure is first called, so getInstance returns null before then.
     */
    private static EmailLogin instance = null;

    /**
     * Creates the shared instance on the first call and overwrites all four fields on later calls,
     * so the latest configuration is used by the next login.
     */
    public static void configure(boolean useCode, String email, String password, String code) {
        if (instance == null) {
            instance = new EmailLogin(useCode, email, password, code);
        } else {
            instance.useCode = useCode;
            instance.email = email;
            instance.password = password;
            instance.code = code;
        }
    }

    public static EmailLogin getInstance() {
        return instance;
    }

    @Override
    public void login(Activity activity, final LoginCallback<EmailAuth> callback) {
        BranelinSDKEvents.logSDKInfo("SDK_EmailLogin", new HashMap() {{
            put("isSilently", false);
        }}, new BranelinSDKModuleInfo("sdk", "login"));
        if (callback != null) {
            // A fresh EmailAuth is built on each call with the current field values, so a later
            // configure does not change auths already handed out.
            callback.onSuccess(new EmailAuth(useCode, email, password, code));
        }
    }

    @Override
    public void silentLogin(Activity activity, final LoginCallback<EmailAuth> callback) {
        BranelinSDKEvents.logSDKInfo("SDK_EmailLogin", new HashMap() {{
            put("isSilently", true);
        }}, new BranelinSDKModuleInfo("sdk", "login"));
        if (callback != null) {
            callback.onSuccess(new EmailAuth(useCode, email, password, code));
        }
    }

    @Override
    public void logout(Activity activity, LogoutCallback logoutCallback) {
        BranelinSDKEvents.logSDKInfo("SDK_EmailLogout", new BranelinSDKModuleInfo("sdk", "login"));
        if (logoutCallback != null) {
            logoutCallback.onSuccess();
        }
    }
}

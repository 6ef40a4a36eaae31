/*
 * Supplies a phone login from values the game sets beforehand. setPhoneAndCode stores the phone
 * and code on the singleton. login and silentLogin each log an event, differing only in its
 * isSilently flag, then call back at once with a PhoneAuth of the stored values. Nothing is sent
 * or checked here; the code reaches the SDK server inside the PhoneAuth. Logout only logs and
 * reports success, leaving the stored values in place.
 */
package com.branelin.sdk.login.phone;

import android.app.Activity;

import com.branelin.core.BranelinSDKEvents;
import com.branelin.core.BranelinSDKModuleInfo;
import com.branelin.sdk.login.AdditionLoginProvider;

import java.util.HashMap;

public class PhoneLoginManager extends AdditionLoginProvider<PhoneAuth> {
    private String phone;
    private String code;

    private PhoneLoginManager() {
    }

    private static class InstanceHolder {
        static PhoneLoginManager instance = new PhoneLoginManager();
    }

    public static PhoneLoginManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Writes both fields on the single instance, and they serve every later login until set again;
     * before any call, both are null.
     */
    public static void setPhoneAndCode(String phone, String code) {
        getInstance().phone = phone;
        getInstance().code = code;
    }

    @Override
    public void login(Activity activity, final LoginCallback<PhoneAuth> callback) {
        BranelinSDKEvents.logSDKInfo("SDK_PhoneLogin", new HashMap() {{
            put("isSilently", false);
        }}, new BranelinSDKModuleInfo("sdk", "login"));
        if (callback != null) {
            callback.onSuccess(new PhoneAuth(phone, code));
        }
    }

    @Override
    public void silentLogin(Activity activity, final LoginCallback<PhoneAuth> callback) {
        BranelinSDKEvents.logSDKInfo("SDK_PhoneLogin", new HashMap() {{
            put("isSilently", true);
        }}, new BranelinSDKModuleInfo("sdk", "login"));
        if (callback != null) {
            callback.onSuccess(new PhoneAuth(phone, code));
        }
    }

    @Override
    public void logout(Activity activity, LogoutCallback logoutCallback) {
        BranelinSDKEvents.logSDKInfo("SDK_PhoneLogout", new BranelinSDKModuleInfo("sdk", "login"));
        if (logoutCallback != null) {
            logoutCallback.onSuccess();
        }
    }
}

/*
 * Works like ExternalLoginManager but is tagged PLATFORM. It has its own singleton and its own
 * stored account, so configuring one does not affect the other.
 */
package com.branelin.sdk.login.platform;

import com.branelin.sdk.login.LoginInfo;
import com.branelin.sdk.login.external.ExternalLoginManager;

/**
 * Login with a platform account that the game signed in itself; see ExternalLoginManager.
 */
public class PlatformLoginManager extends ExternalLoginManager {

    private PlatformLoginManager() {
        super(LoginInfo.AccountType.PLATFORM);
    }

    private static class InstanceHolder {
        static PlatformLoginManager instance = new PlatformLoginManager();
    }

    public static PlatformLoginManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Hides ExternalLoginManager.configure, so PlatformLoginManager.configure stores its values on
     * this instance.
     */
    public static void configure(String userId, String token) {
        getInstance().setAccount(userId, token);
    }
}

/*
 * Wraps a login the game completed itself, with whatever type the caller passes. toJson sends only
 * the token, under "user_token", while the user id reaches the server through getUserId. The auth
 * key comes from LoginInfo, for example "EXTERNAL_AUTH" or "PLATFORM_AUTH".
 */
package com.branelin.sdk.login.external;

import com.branelin.sdk.login.LoginInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An account that the game signed in itself: its user id and token, of the given type.
 */
public class ExternalAuth extends LoginInfo {
    private AccountType accountType;
    private String userId;
    private String token;

    @Override
    public Object getToken() {
        return token;
    }

    public ExternalAuth(AccountType accountType, String userId, String token) {
        this.accountType = accountType;
        this.userId = userId;
        this.token = token;
    }

    @Override
    public AccountType getAccountType() {
        return accountType;
    }

    @Override
    public JSONObject toJson() {
        JSONObject config = new JSONObject();
        try {
            // Putting a null value removes the key in org.json, so a null token gives an empty
            // object.
            config.put("user_token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config;
    }

    @Override
    public String getUserId() {
        return userId;
    }
}

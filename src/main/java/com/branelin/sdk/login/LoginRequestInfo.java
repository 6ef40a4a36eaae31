package com.branelin.sdk.login;

import org.json.JSONObject;

/**
 * What the SDK server login needs from a login: its type, the provider's user id, the auth method
 * and the auth params.
 */
public interface LoginRequestInfo {
    LoginInfo.AccountType getAccountType();

    JSONObject toJson();

    String getUserId();

    String getAuthKey();
}

/*
 * Carries a phone login. The phone number serves as both the token and the user id, and only the
 * code goes into toJson, under "code". The auth key is overridden to "PHONE_CODE_AUTH" instead of
 * the "PHONE_AUTH" that LoginInfo would derive.
 */
package com.branelin.sdk.login.phone;

import com.branelin.sdk.login.LoginInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneAuth extends LoginInfo {
    private String phone;
    private String code;

    @Override
    public Object getToken() {
        return phone;
    }

    public PhoneAuth(String phone, String code) {
        this.phone = phone;
        this.code = code;
    }

    @Override
    public AccountType getAccountType() {
        return AccountType.PHONE;
    }

    @Override
    public JSONObject toJson() {
        JSONObject config = new JSONObject();
        try {
            config.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config;
    }

    @Override
    public String getUserId() {
        return phone;
    }

    @Override
    public String getAuthKey() {
        return "PHONE_CODE_AUTH";
    }
}

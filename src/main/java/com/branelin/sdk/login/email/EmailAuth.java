/*
 * Carries the credentials for an email sign-in as a LoginInfo. getToken and getUserId both report
 * the email address, and getAuthKey picks a code or password key from the useCode flag. toJson
 * builds a payload that holds only the fields that were supplied.
 */
package com.branelin.sdk.login.email;

import com.base.util.encrypt.MD5Util;
import com.branelin.sdk.login.LoginInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailAuth extends LoginInfo {
    /**
     * Selects only the auth key; toJson includes whichever of code and password is non-null,
     * whatever this flag says.
     */
    private boolean useCode;
    private String email;
    private String password;
    private String code;

    @Override
    public Object getToken() {
        return getEmail();
    }

    public EmailAuth(boolean useCode, String email, String password, String code) {
        this.useCode = useCode;
        this.email = email;
        this.password = password;
        this.code = code;
    }

    @Override
    public AccountType getAccountType() {
        return AccountType.EMAIL;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public JSONObject toJson() {
        JSONObject config = new JSONObject();
        try {
            // Null fields are left out, so a code-only login with a null password yields just
            // {"code": ...}.
            if (code != null) {
                config.put("code", code);
            }
            if (password != null) {
                // the password is sent as the MD5 of "$email$password"
                config.put("password", MD5Util.getMD5String("$" + email + "$" + password));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return config;
    }

    @Override
    public String getUserId() {
        return email;
    }

    @Override
    public String getNickname() {
        return null;
    }

    @Override
    public String getAuthKey() {
        return useCode ? "EMAIL_CODE_AUTH" : "EMAIL_PASSWORD_AUTH";
    }
}

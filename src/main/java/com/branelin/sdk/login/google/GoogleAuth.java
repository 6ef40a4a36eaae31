/*
 * Wraps a signed-in Google account as a LoginInfo. The ID token is the login token, and toJson
 * sends it with the display name, while getUserId returns the account id. Each accessor checks for
 * a null account and returns null, and in that case toJson returns null rather than an empty
 * object.
 */
package com.branelin.sdk.login.google;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.branelin.sdk.login.LoginInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAuth extends LoginInfo {
    GoogleSignInAccount account = null;

    @Override
    public Object getToken() {
        return getIdToken();
    }

    public GoogleAuth(GoogleSignInAccount account) {
        this.account = account;
    }

    @Override
    public AccountType getAccountType() {
        return AccountType.GOOGLE;
    }

    public String getIdToken() {
        if (account != null) {
            return account.getIdToken();
        }
        return null;
    }

    @Override
    public JSONObject toJson() {
        if (account != null) {
            JSONObject config = new JSONObject();
            try {
                // A null ID token or display name is not stored, since org.json's put with a null
                // value removes the key instead.
                config.put("id_token", account.getIdToken());
                config.put("nickname", account.getDisplayName());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return config;
        }
        return null;
    }

    @Override
    public String getUserId() {
        if (account != null) {
            return account.getId();
        }
        return null;
    }

    @Override
    public String getNickname() {
        if (account != null) {
            return account.getDisplayName();
        }
        return null;
    }

    public GoogleSignInAccount getAccount() {
        return account;
    }

    @Override
    public String getAuthKey() {
        return "GOOGLE_PLAY_GAMES_AUTH";
    }
}

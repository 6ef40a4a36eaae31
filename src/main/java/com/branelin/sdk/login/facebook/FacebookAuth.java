/*
 * Wraps a Facebook SDK access token as a LoginInfo. The token string serves as the login token and
 * the user id comes from the token. The nickname is read live from the SDK's current Profile
 * rather than stored here.
 */
package com.branelin.sdk.login.facebook;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.branelin.sdk.login.LoginInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAuth extends LoginInfo {
    private AccessToken token = null;
    String nickname = null;

    @Override
    public Object getToken() {
        return getTokenString();
    }

    public FacebookAuth(AccessToken token) {
        this.token = token;
    }

    @Override
    public AccountType getAccountType() {
        return AccountType.FACEBOOK;
    }


    public String getTokenString() {
        return token.getToken();
    }

    @Override
    public JSONObject toJson() {
        JSONObject config = new JSONObject();
        // A null token yields an empty JSON object; otherwise both the token and the current
        // profile name go in.
        if (token != null) {
            try {
                config.put("user_token", token.getToken());
                config.put("nickname", getNickname());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return config;
    }

    @Override
    public String getUserId() {
        return token.getUserId();
    }

    @Override
    public String getNickname() {
        // Relies on the Profile that FacebookLogin's Graph request sets, so it returns null when
        // no current Profile exists.
        Profile profile = Profile.getCurrentProfile();
        return profile != null ? profile.getName() : null;
    }

    @Override
    public String getAuthKey() {
        return "FACEBOOK_AUTH";
    }
}

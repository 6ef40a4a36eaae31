package com.branelin.sdk.login.wechat;

import com.branelin.sdk.login.LoginInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A granted WeChat auth: the code that the SDK server exchanges for the WeChat user.
 */
public class WeChatAuth extends LoginInfo {
    private String code;

    @Override
    public Object getToken() {
        return code;
    }

    public WeChatAuth(String code) {
        this.code = code;
    }

    @Override
    public AccountType getAccountType() {
        return AccountType.WECHAT;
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

    /**
     * The WeChat user is known only once the server has exchanged the code.
     */
    @Override
    public String getUserId() {
        return null;
    }
}

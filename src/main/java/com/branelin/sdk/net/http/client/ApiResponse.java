package com.branelin.sdk.net.http.client;

import com.branelin.sdk.net.client.ApiResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server reply body: {"state":{"code","message"},"data":{...}}.
 */
public class ApiResponse {
    private final String text;
    private final ApiResult state;
    private final JSONObject data;

    /**
     * @throws JSONException when the body is not a JSON object
     */
    public ApiResponse(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        JSONObject stateJson = json.optJSONObject("state");
        this.text = text;
        this.state = stateJson == null ? null : new ApiResult(stateJson.optInt("code", -1), stateJson.optString("message", null));
        this.data = json.optJSONObject("data");
    }

    /**
     * Null when the reply has no state.
     */
    public ApiResult getState() {
        return state;
    }

    public JSONObject getData() {
        return data;
    }

    @Override
    public String toString() {
        return text;
    }
}

package com.branelin.sdk.api;

import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.annotation.Body;
import com.branelin.sdk.net.http.annotation.FieldMap;
import com.branelin.sdk.net.http.annotation.Post;
import com.branelin.sdk.net.http.client.ApiResponse;

import java.util.Map;

/**
 * 登录
 */
public interface LoginApi {
    /**
     * 登录
     */
    @Post("login")
    ApiCall<ApiResponse> login(
            @FieldMap Map<String, String> commonParams, // 基础参数
            @Body String loginJsonBody); // 登录接口所需参数json
}

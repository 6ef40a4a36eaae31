package com.branelin.sdk.api;

import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.annotation.FieldMap;
import com.branelin.sdk.net.http.annotation.Post;
import com.branelin.sdk.net.http.client.ApiResponse;

import java.util.Map;

/**
 * 登出
 */
public interface LogoutApi {
    /**
     * 登出
     */
    @Post("logout")
    ApiCall<ApiResponse> logout(@FieldMap Map<String, String> commonParams); // 基础参数
}

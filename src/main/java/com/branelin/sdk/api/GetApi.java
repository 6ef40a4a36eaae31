package com.branelin.sdk.api;

import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.annotation.Body;
import com.branelin.sdk.net.http.annotation.FieldMap;
import com.branelin.sdk.net.http.annotation.Post;
import com.branelin.sdk.net.http.client.ApiResponse;

import java.util.Map;

/**
 * 调用 get 接口
 */
public interface GetApi {
    /**
     * 调用 get 接口
     */
    @Post("get")
    ApiCall<ApiResponse> get(
            @FieldMap Map<String, String> commonParams, // 基础参数
            @Body String jsonBody); // 请求参数json
}

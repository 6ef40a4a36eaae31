package com.branelin.sdk.api;

import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.annotation.Body;
import com.branelin.sdk.net.http.annotation.FieldMap;
import com.branelin.sdk.net.http.annotation.Post;
import com.branelin.sdk.net.http.client.ApiResponse;

import java.util.Map;

/**
 * 绑定账号
 */
public interface LinkApi {
    /**
     * 绑定账号
     */
    @Post("link")
    ApiCall<ApiResponse> linkAccount(
            @FieldMap Map<String, String> commonParams, // 基础参数
            @Body String linkJsonBody); // 绑定接口所需参数json
}

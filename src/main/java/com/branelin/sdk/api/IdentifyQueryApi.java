package com.branelin.sdk.api;

import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.annotation.FieldMap;
import com.branelin.sdk.net.http.annotation.Post;
import com.branelin.sdk.net.http.client.ApiResponse;

import java.util.Map;

/**
 * 查询认证信息
 */
public interface IdentifyQueryApi {
    /**
     * 查询认证信息
     */
    @Post("identifyQuery")
    ApiCall<ApiResponse> queryIdentify(@FieldMap Map<String, String> commonParams); // 基础参数
}

package com.branelin.sdk.api;

import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.annotation.Body;
import com.branelin.sdk.net.http.annotation.FieldMap;
import com.branelin.sdk.net.http.annotation.Post;
import com.branelin.sdk.net.http.client.ApiResponse;

import java.util.Map;

/**
 * 身份证认证
 */
public interface IdCardIdentifyApi {
    /**
     * 身份证认证
     */
    @Post("idCardIdentify")
    ApiCall<ApiResponse> identifyIdCard(
            @FieldMap Map<String, String> commonParams, // 基础参数
            @Body String idCardIdentifyJsonBody); // 身份证认证接口所需参数json
}

package com.branelin.sdk.api;

import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.annotation.Body;
import com.branelin.sdk.net.http.annotation.FieldMap;
import com.branelin.sdk.net.http.annotation.Post;
import com.branelin.sdk.net.http.client.ApiResponse;

import java.util.Map;

/**
 * 验证支付宝支付结果
 */
public interface AliPayValidationApi {
    /**
     * 验证支付宝支付结果
     */
    @Post("validateAliPayResult")
    ApiCall<ApiResponse> validateAliPayResult(
            @FieldMap Map<String, String> commonParams, // 基础参数
            @Body String validateAliPayResultJsonBody); // 验证支付宝支付结果接口所需参数json
}

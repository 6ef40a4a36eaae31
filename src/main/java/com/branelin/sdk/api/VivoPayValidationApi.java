package com.branelin.sdk.api;

import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.annotation.Body;
import com.branelin.sdk.net.http.annotation.FieldMap;
import com.branelin.sdk.net.http.annotation.Post;
import com.branelin.sdk.net.http.client.ApiResponse;

import java.util.Map;

/**
 * 验证 Vivo 支付结果
 */
public interface VivoPayValidationApi {
    /**
     * 验证 Vivo 支付结果
     */
    @Post("validateVivoPayResult")
    ApiCall<ApiResponse> validateVivoPayResult(
            @FieldMap Map<String, String> commonParams, // 基础参数
            @Body String validateVivoPayResultJsonBody); // 验证 Vivo 支付结果接口所需参数json
}

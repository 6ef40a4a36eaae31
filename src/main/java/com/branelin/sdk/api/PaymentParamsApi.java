package com.branelin.sdk.api;

import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.annotation.Body;
import com.branelin.sdk.net.http.annotation.FieldMap;
import com.branelin.sdk.net.http.annotation.Post;
import com.branelin.sdk.net.http.client.ApiResponse;

import java.util.Map;

/**
 * 获取支付参数
 */
public interface PaymentParamsApi {
    /**
     * 获取支付参数
     */
    @Post("getPaymentParams")
    ApiCall<ApiResponse> getPaymentParams(
            @FieldMap Map<String, String> commonParams, // 基础参数
            @Body String paymentParamsJsonBody); // 获取支付参数接口所需要的参数 json
}

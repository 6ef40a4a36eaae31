package com.branelin.sdk.api;

import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.annotation.Body;
import com.branelin.sdk.net.http.annotation.FieldMap;
import com.branelin.sdk.net.http.annotation.Post;
import com.branelin.sdk.net.http.client.ApiResponse;

import java.util.Map;

/**
 * 获取支付方式
 */
public interface PaymentMethodsApi {
    /**
     * 获取支付方式
     */
    @Post("getPaymentMethods")
    ApiCall<ApiResponse> getPaymentMethods(
            @FieldMap Map<String, String> commonParams, // 基础参数
            @Body String paymentParamsJsonBody); // 获取支付方式接口所需要的参数 json
}

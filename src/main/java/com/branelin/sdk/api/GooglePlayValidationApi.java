package com.branelin.sdk.api;

import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.annotation.Body;
import com.branelin.sdk.net.http.annotation.FieldMap;
import com.branelin.sdk.net.http.annotation.Post;
import com.branelin.sdk.net.http.client.ApiResponse;

import java.util.Map;

/**
 * 验证 Google Play 支付收据
 */
public interface GooglePlayValidationApi {
    /**
     * 验证 Google Play 支付收据
     */
    @Post("validateGooglePlayReceipt")
    ApiCall<ApiResponse> validateGooglePlayReceipt(
            @FieldMap Map<String, String> commonParams, // 基础参数
            @Body String validateGooglePlayReceiptJsonBody); // 验证 Google Play 支付收据接口所需参数json
}

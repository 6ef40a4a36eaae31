package com.branelin.sdk.api;

import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.annotation.Body;
import com.branelin.sdk.net.http.annotation.FieldMap;
import com.branelin.sdk.net.http.annotation.Post;
import com.branelin.sdk.net.http.client.ApiResponse;

import java.util.Map;

/**
 * 通过收据查询订阅信息
 */
public interface SubscriptionReceiptApi {
    /**
     * 通过收据查询订阅信息
     */
    @Post("querySubscriptionByReceipt")
    ApiCall<ApiResponse> querySubscriptionByReceipt(
            @FieldMap Map<String, String> commonParams, // 基础参数
            @Body String receiptJsonBody); // 收据查询接口所需参数json
}

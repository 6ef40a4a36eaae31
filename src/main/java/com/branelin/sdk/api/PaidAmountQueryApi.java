package com.branelin.sdk.api;

import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.annotation.FieldMap;
import com.branelin.sdk.net.http.annotation.Post;
import com.branelin.sdk.net.http.client.ApiResponse;

import java.util.Map;

/**
 * 查询已消费金额
 */
public interface PaidAmountQueryApi {
    /**
     * 查询已消费金额
     */
    @Post("paidAmountQuery")
    ApiCall<ApiResponse> queryPaidAmount(@FieldMap Map<String, String> commonParams); // 基础参数
}

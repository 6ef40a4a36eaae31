package com.branelin.sdk.api;

import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.annotation.FieldMap;
import com.branelin.sdk.net.http.annotation.Post;
import com.branelin.sdk.net.http.client.ApiResponse;

import java.util.Map;

/**
 * 目录数据
 */
public interface CatalogApi {
    /**
     * 目录数据
     */
    @Post("getCatalog")
    ApiCall<ApiResponse> getCatalog(@FieldMap Map<String, String> commonParams); // 基础参数
}

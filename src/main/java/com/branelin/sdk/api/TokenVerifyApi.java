package com.branelin.sdk.api;

import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.annotation.FieldMap;
import com.branelin.sdk.net.http.annotation.Get;
import com.branelin.sdk.net.http.annotation.Query;
import com.branelin.sdk.net.http.client.ApiResponse;

import java.util.Map;

/**
 * token 校验
 */
public interface TokenVerifyApi {

    /**
     * 登录鉴权
     *
     * @param commonParams   基础参数
     * @param tokenQueryPath 登录 token，作为查询参数 token 发送
     * @return GET token/verify
     */
    @Get("token/verify")
    ApiCall<ApiResponse> verifyToken(@FieldMap Map<String, String> commonParams,
                                     @Query("token") String tokenQueryPath);
}

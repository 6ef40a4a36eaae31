package com.branelin.sdk.api;

import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.annotation.Body;
import com.branelin.sdk.net.http.annotation.FieldMap;
import com.branelin.sdk.net.http.annotation.Post;
import com.branelin.sdk.net.http.client.ApiResponse;

import java.util.Map;

/**
 * 重置邮箱密码
 */
public interface EmailPasswordResetApi {
    /**
     * 重置邮箱密码
     */
    @Post("emailPassword/reset")
    ApiCall<ApiResponse> resetEmailPassword(
            @FieldMap Map<String, String> commonParams, // 基础参数
            @Body String emailPasswordResetJsonBody); // 重置邮箱密码接口所需参数json
}

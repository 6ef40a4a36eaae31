package com.branelin.sdk.api;

import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.annotation.Body;
import com.branelin.sdk.net.http.annotation.FieldMap;
import com.branelin.sdk.net.http.annotation.Post;
import com.branelin.sdk.net.http.client.ApiResponse;

import java.util.Map;

/**
 * 邮箱验证码
 */
public interface EmailAuthCodeApi {
    /**
     * 发送邮箱验证码
     */
    @Post("emailAuthCode/send")
    ApiCall<ApiResponse> sendEmailAuthCode(
            @FieldMap Map<String, String> commonParams, // 基础参数
            @Body String emailAuthCodeJsonBody); // 发送邮箱验证码接口所需要的参数 json
}

package com.branelin.sdk.api;

import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.annotation.Body;
import com.branelin.sdk.net.http.annotation.FieldMap;
import com.branelin.sdk.net.http.annotation.Post;
import com.branelin.sdk.net.http.client.ApiResponse;

import java.util.Map;

/**
 * 手机验证码
 */
public interface MobileAuthCodeApi {
    /**
     * 发送手机验证码
     */
    @Post("mobileAuthCode/send")
    ApiCall<ApiResponse> sendMobileAuthCode(
            @FieldMap Map<String, String> commonParams, // 基础参数
            @Body String oneStepLoginJsonBody); // 发送手机验证码接口所需参数json
}

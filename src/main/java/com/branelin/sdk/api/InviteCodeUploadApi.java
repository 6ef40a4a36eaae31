package com.branelin.sdk.api;

import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.annotation.Body;
import com.branelin.sdk.net.http.annotation.FieldMap;
import com.branelin.sdk.net.http.annotation.Post;
import com.branelin.sdk.net.http.client.ApiResponse;

import java.util.Map;

/**
 * 上传邀请码
 */
public interface InviteCodeUploadApi {
    /**
     * 上传邀请码
     */
    @Post("inviteCode/upload")
    ApiCall<ApiResponse> uploadInviteCode(
            @FieldMap Map<String, String> commonParams, // 基础参数
            @Body String inviteCodeJsonBody); // 上传邀请码接口所需参数json
}

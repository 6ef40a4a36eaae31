package com.branelin.sdk.api;

import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.annotation.FieldMap;
import com.branelin.sdk.net.http.annotation.Post;
import com.branelin.sdk.net.http.client.ApiResponse;

import java.util.Map;

/**
 * 查询邀请列表
 */
public interface InviteeListApi {
    /**
     * 查询邀请列表
     */
    @Post("invitee/list")
    ApiCall<ApiResponse> listInvitees(
            @FieldMap Map<String, String> commonParams // 基础参数
    );
}

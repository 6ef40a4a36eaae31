package com.branelin.sdk.api;

import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.annotation.Body;
import com.branelin.sdk.net.http.annotation.FieldMap;
import com.branelin.sdk.net.http.annotation.Post;
import com.branelin.sdk.net.http.client.ApiResponse;

import java.util.Map;

/**
 * 发送在线状态心跳包
 */
public interface HeartBeatApi {
    /**
     * 发送在线状态心跳包
     */
    @Post("heartBeat")
    ApiCall<ApiResponse> sendHeartBeat(
            @FieldMap Map<String, String> commonParams, // 基础参数
            @Body String tokenJsonBody // 心跳接口所需参数json
    );
}

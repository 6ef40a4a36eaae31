/*
 * Declares one POST call to openId/get that sends the given map through @FieldMap and the string
 * as @Body, returning an ApiCall of ApiResponse.
 */
package com.branelin.sdk.api;

import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.annotation.Body;
import com.branelin.sdk.net.http.annotation.FieldMap;
import com.branelin.sdk.net.http.annotation.Post;
import com.branelin.sdk.net.http.client.ApiResponse;

import java.util.Map;

public interface OpenIdApi {

    @Post("openId/get")
    ApiCall<ApiResponse> getOpenId(@FieldMap Map<String, String> requestQueryMap,
                                   @Body String requestJsonBody);
}

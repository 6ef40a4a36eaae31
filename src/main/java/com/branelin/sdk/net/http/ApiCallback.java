package com.branelin.sdk.net.http;

public interface ApiCallback<T> {
    /**
     * The server replied; a non-2xx reply comes here too, with isSuccessful() false.
     */
    void onResponse(ApiCall<T> call, Response<T> response);

    /**
     * The request did not get a reply.
     */
    void onFailure(ApiCall<T> call, Throwable t);
}

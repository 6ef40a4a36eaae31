package com.branelin.sdk.net.http;

import okhttp3.ResponseBody;

/**
 * A server reply: the parsed body of a 2xx reply, or the HTTP status and text of another.
 */
public class Response<T> {
    private final int code;
    private final T body;
    private final ResponseBody errorBody;

    public Response(int code, T body, ResponseBody errorBody) {
        this.code = code;
        this.body = body;
        this.errorBody = errorBody;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public T body() {
        return body;
    }

    public ResponseBody errorBody() {
        return errorBody;
    }

    public int code() {
        return code;
    }
}

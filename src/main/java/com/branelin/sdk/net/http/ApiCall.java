package com.branelin.sdk.net.http;

import com.branelin.sdk.net.http.client.ApiResponse;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

/**
 * One request to the SDK server. A call runs once; copy() gives a fresh one for the same request.
 * A 2xx reply body is parsed into an ApiResponse.
 */
public class ApiCall<T> {
    private final OkHttpClient client;
    private final Request request;
    private final Call call;

    public ApiCall(OkHttpClient client, Request request) {
        this.client = client;
        this.request = request;
        this.call = client.newCall(request);
    }

    /**
     * Runs the request on this thread; throws when no reply arrives or a 2xx reply can't be parsed.
     */
    public Response<T> execute() throws IOException {
        try (okhttp3.Response response = call.execute()) {
            return toResponse(response);
        }
    }

    /**
     * Runs the request in the background and tells the callback once.
     */
    public void enqueue(final ApiCallback<T> callback) {
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                callback.onFailure(ApiCall.this, e);
            }

            @Override
            public void onResponse(Call c, okhttp3.Response response) {
                Response<T> result;
                try {
                    result = toResponse(response);
                } catch (IOException e) {
                    callback.onFailure(ApiCall.this, e);
                    return;
                } finally {
                    response.close();
                }
                callback.onResponse(ApiCall.this, result);
            }
        });
    }

    public ApiCall<T> copy() {
        return new ApiCall<T>(client, request);
    }

    @SuppressWarnings("unchecked")
    private Response<T> toResponse(okhttp3.Response response) throws IOException {
        String text = response.body() == null ? "" : response.body().string();
        if (!response.isSuccessful()) {
            return new Response<T>(response.code(), null, ResponseBody.create(null, text));
        }
        try {
            return new Response<T>(response.code(), (T) new ApiResponse(text), null);
        } catch (Exception e) {
            throw new IOException("unreadable reply: " + text, e);
        }
    }
}

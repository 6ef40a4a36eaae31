/*
 * Turns an annotated interface into a working client. create returns a proxy, and each interface
 * method call builds an OkHttp request from the method's Post or Get path and its parameter
 * annotations, then wraps it in an ApiCall that uses the shared client. The request is built when
 * the method is called, not when the proxy is created, so setServerUrl may come after create but
 * must come before any call. serverUrl is volatile, so an address set on one thread is seen by
 * calls made on another.
 */
package com.branelin.sdk.net;

import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.annotation.Body;
import com.branelin.sdk.net.http.annotation.FieldMap;
import com.branelin.sdk.net.http.annotation.Get;
import com.branelin.sdk.net.http.annotation.Post;
import com.branelin.sdk.net.http.annotation.Query;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Builds the SDK server api interfaces from their annotations. The host app sets the server
 * address once, before the first call: ApiFactory.getInstance().setServerUrl("https://host/path/").
 */
public class ApiFactory {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    // No silent retries: a call runs once, and ApiClient.executeWithRetry counts each attempt.
    private final OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(false).build();
    private volatile HttpUrl serverUrl;

    private ApiFactory() {
    }

    private static class SingletonHolder {
        private static final ApiFactory INSTANCE = new ApiFactory();
    }

    public static ApiFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The address every api path is resolved against.
     */
    public void setServerUrl(String url) {
        // A trailing slash is added because resolve replaces the last path segment. With base path
        // /sdk, the path login resolves to /login; with /sdk/, it resolves to /sdk/login.
        HttpUrl parsed = HttpUrl.parse(url.endsWith("/") ? url : url + "/");
        // HttpUrl.parse returns null for malformed input or any scheme other than http and https.
        if (parsed == null) {
            throw new IllegalArgumentException("not an http(s) address: " + url);
        }
        serverUrl = parsed;
    }

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> api) {
        return (T) Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // The proxy answers Object methods itself: equals compares identity, hashCode uses
                // the identity hash, and toString, the remaining case, returns the interface name.
                // This keeps them from being built into requests.
                if (method.getDeclaringClass() == Object.class) {
                    return "equals".equals(method.getName()) ? proxy == args[0]
                            : "hashCode".equals(method.getName()) ? System.identityHashCode(proxy)
                            : api.getName();
                }
                // Each call gets a new ApiCall around a freshly built request.
                return new ApiCall<Object>(client, buildRequest(method, args));
            }
        });
    }

    private Request buildRequest(Method method, Object[] args) {
        if (serverUrl == null) {
            throw new IllegalStateException("server address not set: ApiFactory.setServerUrl");
        }
        Post post = method.getAnnotation(Post.class);
        Get get = method.getAnnotation(Get.class);
        // Post wins when both annotations are present. A value starting with a slash resolves from
        // the host root and drops the base path.
        HttpUrl.Builder url = serverUrl.resolve(post != null ? post.value() : get.value()).newBuilder();
        Request.Builder request = new Request.Builder();
        String body = null;
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            for (Annotation annotation : annotations[i]) {
                // Each FieldMap entry becomes a request header, not a form field, and entries with
                // a null key or value are skipped. header replaces an earlier header of the same
                // name.
                if (annotation instanceof FieldMap && args[i] != null) {
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) args[i]).entrySet()) {
                        if (entry.getKey() != null && entry.getValue() != null) {
                            request.header(entry.getKey().toString(), entry.getValue().toString());
                        }
                    }
                } else if (annotation instanceof Body) {
                    // A null Body argument becomes an empty string.
                    body = args[i] == null ? "" : args[i].toString();
                } else if (annotation instanceof Query && args[i] != null) {
                    // A null Query argument is left out of the URL rather than sent as "null".
                    url.addQueryParameter(((Query) annotation).value(), args[i].toString());
                }
            }
        }
        request.url(url.build());
        // Only Post sends a body, as JSON even when it is empty. A Get request keeps OkHttp's
        // default GET method and ignores any Body argument.
        if (post != null) {
            request.post(RequestBody.create(JSON, body == null ? "" : body));
        }
        return request.build();
    }
}

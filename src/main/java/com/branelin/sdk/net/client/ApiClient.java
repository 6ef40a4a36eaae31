/*
 * Keeps a process-wide singleton that holds default string parameters and runs API calls with
 * retries on a new background thread. Parameters are added or removed through chainable
 * putParam/removeParam and read as the live map from getParams. executeWithRetry runs a call; on
 * each thrown error it either reports onFailure or calls onRetry, waits getRetryDelay, and runs a
 * fresh copy.
 */
package com.branelin.sdk.net.client;

import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.ApiCallback;
import com.branelin.sdk.net.http.Response;

import java.util.HashMap;
import java.util.Map;

public class ApiClient {

    /**
     * onRetry and getRetryDelay are called only for failures that will be retried; the last
     * failure goes to onFailure instead.
     */
    public interface RetryCallback<T> extends ApiCallback<T> {
        /**
         * 异常重试回调
         *
         * @param failedCall 本次执行失败的调用
         * @param error 异常
         * @param retryTimes 已失败的执行次数, 从1开始
         */
        void onRetry(ApiCall<T> failedCall, Throwable error, int retryTimes);

        /**
         * 获取下一次重试的延迟时间
         * @param retryTimes 已失败的执行次数, 从1开始
         * @return 下一次重试的延迟时间
         */
        long getRetryDelay(int retryTimes);
    }

    /**
     * Shared by every user of the singleton; getParams returns this same map, so changes made
     * through it are seen by later reads.
     */
    private Map<String, String> params = new HashMap<String, String>();

    private ApiClient() {}

    private static class SingletonHolder {
        private static ApiClient INSTANCE = new ApiClient();
    }

    public static ApiClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 添加默认的Map参数
     */
    public ApiClient putParam(String key, String value) {
        // Blank keys or values are ignored, e.g. putParam("k", " ") leaves the map unchanged.
        if (!isBlank(key) && !isBlank(value)) {
            this.params.put(key, value);
        }
        return this;
    }

    public ApiClient removeParam(String key) {
        if (!isBlank(key)) {
            this.params.remove(key);
        }
        return this;
    }

    private boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    public Map<String, String> getParams() {
        return this.params;
    }

    /**
     * 异步执行一个可以重试的调用
     * @param call Api调用
     * @param callback 回调
     * @param maxRetryTimes 最大执行次数 (含首次执行)
     */
    public <T> void executeWithRetry(final ApiCall<T> call, final RetryCallback<T> callback, final int maxRetryTimes) {
        if (null == call)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A non-positive limit becomes 0, so the first failure already ends the loop; one
                // execution always runs.
                final int retryTimes = maxRetryTimes <= 0 ? 0 : maxRetryTimes;
                int i = 1;
                ApiCall<T> currentCall = call;
                long retryDelay = 0;
                while (true) {
                    // The copy is taken before executing, so a retry runs a fresh call rather than
                    // the one that just failed.
                    ApiCall<T> nextCall = currentCall.copy();
                    Response<T> response = null;
                    try {
                        response = currentCall.execute();
                    } catch (Throwable e) {
                        // With maxRetryTimes 3, failures at i=1 and i=2 are retried and a failure
                        // at i=3 calls onFailure: three executions in total.
                        if (i >= retryTimes) {
                            if (null != callback) {
                                callback.onFailure(currentCall, e);
                            }
                            break;
                        }
                        if (null != callback) {
                            callback.onRetry(currentCall, e, i);
                            retryDelay = callback.getRetryDelay(i);
                        }
                        // Without a callback the delay keeps its last value, starting at 0;
                        // negative delays are clamped to 0.
                        if (retryDelay < 0) {
                            retryDelay = 0;
                        }
                        i++;
                        try {
                            Thread.sleep(retryDelay);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                        currentCall = nextCall;
                    }
                    if (null != response) {
                        if (null != callback) {
                            callback.onResponse(currentCall, response);
                        }
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * 根据返回码判断返回数据是否成功
     */
    public static boolean isSuccess(ApiResult result) {
        // Success means a non-null result whose code is exactly 0.
        if (result == null) {
            return false;
        } else {
            return result.getCode() == 0;
        }
    }

}

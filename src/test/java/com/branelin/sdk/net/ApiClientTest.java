/*
 * Plain JUnit tests of ApiClient against a local TestServer: retrying a call, the shared parameter
 * map and the success check on a result. executeWithThreeAttempts() runs a logout call through
 * executeWithRetry with a limit of 3 and records each callback as a string, so the tests compare
 * the whole order of events. The server is told to drop connections to force failures.
 */
package com.branelin.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branelin.sdk.TestServer;
import com.branelin.sdk.api.LogoutApi;
import com.branelin.sdk.net.client.ApiClient;
import com.branelin.sdk.net.client.ApiResult;
import com.branelin.sdk.net.http.ApiCall;
import com.branelin.sdk.net.http.Response;
import com.branelin.sdk.net.http.client.ApiResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ApiClientTest {
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        ApiFactory.getInstance().setServerUrl(server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs a logout call with 3 allowed attempts and returns the callback's events in order.
     */
    private List<String> executeWithThreeAttempts() throws InterruptedException {
        // Callbacks may come from another thread, so the events go into a thread-safe
        // copy-on-write list. The latch waits for the final response or failure.
        final List<String> events = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        ApiCall<ApiResponse> call = ApiFactory.getInstance().create(LogoutApi.class)
                .logout(Collections.<String, String>emptyMap());
        ApiClient.getInstance().executeWithRetry(call, new ApiClient.RetryCallback<ApiResponse>() {
            @Override
            public void onRetry(ApiCall<ApiResponse> failedCall, Throwable error, int retryTimes) {
                events.add("retry" + retryTimes);
            }

            @Override
            public long getRetryDelay(int retryTimes) {
                // A delay of zero keeps the retries from slowing the test.
                return 0;
            }

            @Override
            public void onResponse(ApiCall<ApiResponse> c, Response<ApiResponse> response) {
                events.add("response" + response.body().getState().getCode());
                done.countDown();
            }

            @Override
            public void onFailure(ApiCall<ApiResponse> c, Throwable t) {
                events.add("failure");
                done.countDown();
            }
        }, 3);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return events;
    }

    @Test
    public void retriesFailedCallsUpToTheLimit() throws Exception {
        // Two dropped connections and then a normal reply give retry1 and retry2, then state code
        // 0 on the third attempt; the server has seen three requests by then.
        server.drop().drop();
        assertEquals(List.of("retry1", "retry2", "response0"), executeWithThreeAttempts());
        assertEquals(3, server.requests.size());

        // Three drops use up every attempt, so the last one ends in onFailure instead of a third
        // retry.
        server.drop().drop().drop();
        assertEquals(List.of("retry1", "retry2", "failure"), executeWithThreeAttempts());
    }

    @Test
    public void putParamLeavesOutBlankKeysAndValues() {
        ApiClient client = ApiClient.getInstance();
        // The blank key, the blank value and the null value are each skipped, so channel keeps a
        // rather than being overwritten with a blank.
        client.putParam("channel", "a").putParam(" ", "b").putParam("channel", " ").putParam("game", null);
        assertEquals(Collections.singletonMap("channel", "a"), client.getParams());
        // ApiClient is a shared instance, so the parameter is removed again and the map ends
        // empty.
        client.removeParam("channel");
        assertTrue(client.getParams().isEmpty());
    }

    @Test
    public void isSuccessOnlyForStateCodeZero() {
        // A null result and state code 5005 count as failures, and code 0 as success.
        assertFalse(ApiClient.isSuccess(null));
        assertTrue(ApiClient.isSuccess(new ApiResult(0, "ok")));
        assertFalse(ApiClient.isSuccess(new ApiResult(5005, "expired")));
    }
}

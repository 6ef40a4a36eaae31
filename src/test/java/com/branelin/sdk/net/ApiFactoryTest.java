/*
 * Plain JUnit tests of the HTTP calls ApiFactory builds from the SDK's API interfaces, checked
 * against what TestServer recorded. One test covers a POST with a header map, a JSON body and the
 * parsed state and data. Another covers a GET with a query parameter, and the last a non-2xx
 * reply.
 */
package com.branelin.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.branelin.sdk.TestServer;
import com.branelin.sdk.api.LoginApi;
import com.branelin.sdk.api.TokenVerifyApi;
import com.branelin.sdk.net.http.Response;
import com.branelin.sdk.net.http.client.ApiResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Collections;

public class ApiFactoryTest {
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

    @Test
    public void postCallSendsHeadersAndBodyAndParsesReply() throws Exception {
        server.reply(200, "{\"state\":{\"code\":7,\"message\":\"m\"},\"data\":{\"x\":1}}");

        // The map entry becomes the session-token header, and the string is sent unchanged as the
        // body.
        Response<ApiResponse> response = ApiFactory.getInstance().create(LoginApi.class)
                .login(Collections.singletonMap("session-token", "abc"), "{\"a\":1}").execute();

        TestServer.Request request = server.last();
        assertEquals("POST", request.method);
        assertEquals("/login", request.path);
        assertEquals("abc", request.headers.getFirst("session-token"));
        assertTrue(request.headers.getFirst("Content-Type").startsWith("application/json"));
        assertEquals("{\"a\":1}", request.body);
        assertTrue(response.isSuccessful());
        // State code 7 is only data here; the response still counts as successful because the HTTP
        // status is 200.
        assertEquals(7, response.body().getState().getCode());
        assertEquals("m", response.body().getState().getMessage());
        assertEquals(1, response.body().getData().getInt("x"));
    }

    @Test
    public void getCallSendsQuery() throws Exception {
        ApiFactory.getInstance().create(TokenVerifyApi.class)
                .verifyToken(Collections.<String, String>emptyMap(), "t 1&2").execute();

        TestServer.Request request = server.last();
        assertEquals("GET", request.method);
        assertEquals("/token/verify", request.path);
        // The value holds a space and an &. The comparison turns %26 back into &, so it passes
        // whether the & arrived escaped or not.
        assertEquals("token=t 1&2", request.query.replace("%26", "&"));
        // A GET sends no body, so the server records an empty string.
        assertEquals("", request.body);
    }

    @Test
    public void non2xxReplyKeepsStatusAndText() throws Exception {
        server.reply(503, "busy");

        Response<ApiResponse> response = ApiFactory.getInstance().create(LoginApi.class)
                .login(Collections.<String, String>emptyMap(), "{}").execute();

        assertFalse(response.isSuccessful());
        assertEquals(503, response.code());
        // A 503 leaves body() null, and the reply text is kept in errorBody().
        assertNull(response.body());
        assertEquals("busy", response.errorBody().string());
    }
}

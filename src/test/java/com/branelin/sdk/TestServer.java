/*
 * Binds an HTTP server to a free loopback port and sends every path to handle. Each request is
 * recorded before its reply is chosen, so a dropped request still counts. Replies come in order
 * from a queue filled by reply and drop; once it is empty, each request gets 200 with OK. The
 * queue is guarded by the server's lock, and the request list is copy-on-write, because the server
 * thread writes while the test thread reads.
 */
package com.branelin.sdk;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local HTTP server for tests that must see the request or force a reply: it records each
 * request and answers with the queued replies in turn (then state code 0), or drops the connection.
 */
public class TestServer {
    public static final String OK = "{\"state\":{\"code\":0,\"message\":\"ok\"}}";

    public static class Request {
        public String method;
        public String path;
        public String query;
        public Headers headers;
        public String body;
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Each entry is {status, body}; status 0 marks a drop.
     */
    private final Deque<Object[]> replies = new ArrayDeque<>();
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized TestServer reply(int status, String body) {
        replies.add(new Object[]{status, body});
        return this;
    }

    /**
     * The next request gets no reply: its connection is closed.
     */
    public synchronized TestServer drop() {
        replies.add(new Object[]{0, null});
        return this;
    }

    /**
     * Throws when no request has arrived yet.
     */
    public Request last() {
        return requests.get(requests.size() - 1);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        request.query = exchange.getRequestURI().getQuery();
        request.headers = exchange.getRequestHeaders();
        request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(request);
        Object[] reply;
        synchronized (this) {
            reply = replies.isEmpty() ? new Object[]{200, OK} : replies.poll();
        }
        if ((int) reply[0] == 0) {
            // Closing without sending headers ends the connection with no reply at all.
            exchange.close();
            return;
        }
        byte[] bytes = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
        // A zero length, as for an empty body, makes HttpServer use chunked encoding; closing the
        // stream then ends the reply.
        exchange.sendResponseHeaders((int) reply[0], bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

// Stand-in for the SDK server, which this project does not hold: a small HTTP server on 127.0.0.1
// that the example and the tests start in-process. It keeps accounts in memory: login creates or
// finds an account by the login's type and id (or by session token for RELOGIN_AUTH), link binds
// another login to the account of the session-token header, token/verify checks a session token,
// and every other endpoint answers state code 0. Login and link bodies must carry a valid "sign".
package com.branelin.server;

import com.base.util.WebUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SdkServer {
    public static final int CODE_BAD_SIGN = 1001;
    public static final int CODE_NO_ACCOUNT = 1002;
    public static final int CODE_NO_SESSION = 1003;
    public static final int CODE_BAD_REQUEST = 1004;

    private final HttpServer server;
    private final Map<String, ServerAccount> accountsByLogin = new HashMap<>();
    private final Map<String, ServerAccount> accountsBySession = new HashMap<>();
    private int nextAccountId = 1;

    private static class ServerAccount {
        final String id;
        final String sessionToken = UUID.randomUUID().toString();
        final List<JSONObject> logins = new ArrayList<>();

        ServerAccount(String id) {
            this.id = id;
        }
    }

    private SdkServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server on 127.0.0.1; port 0 takes a free one.
     */
    public static SdkServer start(int port) throws IOException {
        return new SdkServer(port);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = read(exchange.getRequestBody());
        JSONObject reply;
        try {
            synchronized (this) {
                reply = route(path, exchange, body);
            }
        } catch (JSONException e) {
            reply = state(CODE_BAD_REQUEST, "bad request: " + e.getMessage());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String path, HttpExchange exchange, String body) throws JSONException {
        switch (path) {
            case "login":
                return signed(body) ? login(new JSONObject(body)) : state(CODE_BAD_SIGN, "bad sign");
            case "link":
                return signed(body) ? link(exchange.getRequestHeaders().getFirst("session-token"), new JSONObject(body))
                        : state(CODE_BAD_SIGN, "bad sign");
            case "token/verify":
                String token = query(exchange.getRequestURI().getRawQuery(), "token");
                return accountsBySession.containsKey(token) ? state(0, "ok") : state(CODE_NO_SESSION, "unknown token");
            default:
                return state(0, "ok");
        }
    }

    private JSONObject login(JSONObject request) throws JSONException {
        JSONObject login = request.getJSONObject("link_account");
        JSONObject auth = login.optJSONObject("auth");
        ServerAccount account;
        if (auth != null && "RELOGIN_AUTH".equals(auth.optString("method"))) {
            JSONObject params = auth.optJSONObject("params");
            account = accountsBySession.get(params == null ? null : params.optString("relogin_token", null));
            if (account == null) {
                return state(CODE_NO_SESSION, "unknown relogin token");
            }
        } else {
            account = accountsByLogin.get(loginKey(login));
            if (account == null) {
                if (request.optInt("create_account") != 1) {
                    return state(CODE_NO_ACCOUNT, "no account for " + loginKey(login));
                }
                account = new ServerAccount(String.valueOf(nextAccountId++));
                accountsBySession.put(account.sessionToken, account);
                bind(account, login);
            }
        }
        JSONObject data = new JSONObject();
        data.put("id", account.id);
        data.put("session_token", account.sessionToken);
        data.put("login_account", new JSONObject().put("type", login.optString("type")).put("id", login.optString("id")));
        data.put("linked_accounts", new JSONArray(account.logins));
        return state(0, "ok").put("data", data);
    }

    private JSONObject link(String sessionToken, JSONObject request) throws JSONException {
        ServerAccount account = sessionToken == null ? null : accountsBySession.get(sessionToken);
        if (account == null) {
            return state(CODE_NO_SESSION, "not logged in");
        }
        bind(account, request.getJSONObject("linked_account"));
        return state(0, "ok");
    }

    private void bind(ServerAccount account, JSONObject login) throws JSONException {
        account.logins.add(new JSONObject().put("type", login.optString("type")).put("id", login.optString("id")));
        accountsByLogin.put(loginKey(login), account);
    }

    private static String loginKey(JSONObject login) {
        return login.optString("type") + ":" + login.optString("id");
    }

    /**
     * True when the body's "sign" is the SHA-256 hex of the body without it.
     */
    private static boolean signed(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        Object sign = json.remove("sign");
        return sign != null && sign.equals(WebUtil.sha256Hex(json.toString()));
    }

    private static JSONObject state(int code, String message) {
        try {
            return new JSONObject().put("state", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String query(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}

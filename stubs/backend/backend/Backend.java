// Stand-in for the app's backend server (the HTTP API every host named in the app's code stands
// for). It runs in-process on okhttp3.mockwebserver.MockWebServer with a custom Dispatcher, on
// 127.0.0.1 and a free port, and routes on the request path only (the app's "server" setting
// sends every request here keeping its path). Endpoints are in Api.java, data in Store.java and
// the starting data in data.json.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Start with {@link #start()}, point the app at {@link #url()}, stop with {@link #shutdown()}.
 * Tests read the state through {@link #store()} and the calls made through {@link #requests()}.
 *
 * <p>Every reply is HTTP 200 with {"rspCode":0,...} on success or {"rspCode":N,"errDispMsg":".."}
 * on a refused request (the app reads any non-zero rspCode as a failure and toasts errDispMsg);
 * an unknown path is HTTP 404 and a server fault HTTP 500, both with the same JSON shape.
 *
 * <p>Starting data (data.json): company c1 with sub companies s1 (departments d11, d12) and s2
 * (d21, d22). Sign-in accounts (account / password, role):
 * <ul>
 * <li>admin / admin123 — u1, companyAdmin</li>
 * <li>east / east123 — u2, subAdmin of s1; west / west123 — u7, subAdmin of s2</li>
 * <li>team11 / team123 — u3, departAdmin of d11</li>
 * <li>+86-13800000004 / driver123 — u4, driver in d11 (typed as 13800000004 in Login); task t1
 *     (job j1, vehicle V1001) runs all day today, not started</li>
 * <li>driver5 / driver123 — u5, driver in d11; task t2 (job j2, V1002) runs all day today and
 *     is started: u5 holds V1002</li>
 * <li>driver8 / driver123 — u8, driver in d21 (task t4, V2001, 05:00-21:00 today)</li>
 * <li>repair / repair123 — u6, repairer in d22</li>
 * </ul>
 */
public final class Backend {

    // rspCodes of refused requests.
    public static final int TOKEN_INVALID = 40101;
    public static final int WRONG_PASSWORD = 40102;
    public static final int BAD_REQUEST = 40000;
    public static final int NOT_FOUND = 40400;
    public static final int SERVER_ERROR = 50000;
    /** A vehicle is held by another user (Location compares with this code). */
    public static final int VEHICLE_TAKEN = 31100;

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** MockWebServer logs every request at INFO; kept here so the quieter level sticks. */
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer server = new MockWebServer();
    private final Store store;
    private final List<Route> routes = new ArrayList<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private Backend(Store store) {
        this.store = store;
        Api.register(this, store);
    }

    /** Loads the starting data afresh and starts the server on 127.0.0.1 and a free port. */
    public static Backend start() {
        SERVER_LOG.setLevel(Level.WARNING);
        Backend b = new Backend(Store.load());
        b.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return b.dispatch(request);
            }
        });
        try {
            b.server.start(InetAddress.getByName("127.0.0.1"), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b;
    }

    /** "http://127.0.0.1:PORT/" */
    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    public void shutdown() {
        try {
            server.shutdown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The in-memory state (read access for tests). */
    public Store store() {
        return store;
    }

    /** Requests served so far, as "METHOD path" (path without query), oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    // ---------------------------------------------------------------- routing

    /** An endpoint: returns the reply, or throws {@link Refused}. */
    interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final boolean open;
        final Handler handler;

        Route(String method, String pattern, boolean open, Handler handler) {
            this.method = method;
            this.parts = pattern.split("/");
            this.open = open;
            this.handler = handler;
        }

        /** Path parameters when the path matches ({name} segments), else null. */
        Map<String, String> match(String method, List<String> segs) {
            if (!this.method.equals(method) || segs.size() != parts.length) return null;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                String p = parts[i];
                if (p.startsWith("{") && p.endsWith("}")) params.put(p.substring(1, p.length() - 1), segs.get(i));
                else if (!p.equals(segs.get(i))) return null;
            }
            return params;
        }
    }

    /** Adds an endpoint that needs a valid token. Pattern: "ci/user/users/{uid}/commInfo". */
    void on(String method, String pattern, Handler h) {
        routes.add(new Route(method, pattern, false, h));
    }

    /** Adds an endpoint that needs no token (sign-in, avatars). */
    void open(String method, String pattern, Handler h) {
        routes.add(new Route(method, pattern, true, h));
    }

    private MockResponse dispatch(RecordedRequest rr) {
        Reply reply;
        try {
            Call call = new Call(rr);
            requests.add(call.method + " " + call.path);
            reply = route(call);
        } catch (Throwable t) {
            t.printStackTrace();
            reply = Reply.fail(SERVER_ERROR, "server error: " + t).status(500);
        }
        return new MockResponse().setResponseCode(reply.status)
                .setHeader("Content-Type", reply.type)
                .setBody(new Buffer().write(reply.bytes));
    }

    private Reply route(Call call) throws Exception {
        for (Route r : routes) {
            Map<String, String> params = r.match(call.method, call.segs);
            if (params == null) continue;
            call.params = params;
            synchronized (store) {
                String uid = store.userOfToken(call.token);
                call.user = uid == null ? null : store.users.get(uid);
                if (!r.open && call.user == null) {
                    return Reply.fail(TOKEN_INVALID, call.token == null ? "缺少访问令牌, 请重新登录" : "登录已失效, 请重新登录");
                }
                try {
                    return r.handler.handle(call);
                } catch (Refused e) {
                    return Reply.fail(e.code, e.getMessage());
                }
            }
        }
        return Reply.fail(NOT_FOUND, "no such endpoint: " + call.method + " " + call.path).status(404);
    }

    // ---------------------------------------------------------------- request

    /** One request: method, decoded path segments, parameters, JSON inputs and the token. */
    static final class Call {
        final String method;
        final String path;
        final List<String> segs = new ArrayList<>();
        final HttpUrl url;
        /** The JSON request body (PUT/POST/DELETE), or an empty object. */
        final JsonObject body;
        /** The JSON of the ?body= query parameter, or an empty object. */
        final JsonObject query;
        final String token;
        final byte[] raw;
        Map<String, String> params = new HashMap<>();
        /** The signed-in user's stored record, or null on open endpoints without a token. */
        JsonObject user;

        Call(RecordedRequest rr) {
            method = rr.getMethod();
            url = rr.getRequestUrl();
            for (String s : url.pathSegments()) if (!s.isEmpty()) segs.add(s);
            path = String.join("/", segs);
            raw = rr.getBody().readByteArray();
            body = parseObject(new String(raw, StandardCharsets.UTF_8));
            query = parseObject(url.queryParameter("body"));
            String t = str(query, "accessToken");
            if (t == null) t = str(body, "accessToken");
            if (t == null) t = url.queryParameter("accessToken");
            token = t == null ? null : t.trim();
        }

        String p(String name) {
            return params.get(name);
        }

        String userId() {
            return Store.str(user, "userId");
        }

        /** Body for writes, ?body= for reads. */
        JsonObject input() {
            return body.size() > 0 ? body : query;
        }

        /** A numeric query parameter or ?body= key (e.g. limit), or def. */
        long number(String name, long def) {
            String v = url.queryParameter(name);
            if (v == null) v = str(query, name);
            if (v == null) return def;
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        private static String str(JsonObject o, String k) {
            JsonElement e = o.get(k);
            return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
        }

        /** Lenient: tries the text as JSON, then URL-decoded once more; anything else -> {}. */
        static JsonObject parseObject(String text) {
            if (text == null || text.trim().isEmpty()) return new JsonObject();
            for (int i = 0; i < 2; i++) {
                try {
                    JsonElement e = JsonParser.parseString(text.trim());
                    if (e.isJsonObject()) return e.getAsJsonObject();
                } catch (RuntimeException ignored) {
                    // not JSON (yet)
                }
                try {
                    text = URLDecoder.decode(text, "UTF-8");
                } catch (Exception e) {
                    break;
                }
            }
            return new JsonObject();
        }
    }

    // ---------------------------------------------------------------- reply

    static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] bytes;

        Reply status(int status) {
            this.status = status;
            return this;
        }

        /** {"rspCode":0, ...data}; data are key/value pairs (values: JsonElement or anything Gson maps). */
        static Reply ok(Object... keyValues) {
            JsonObject o = new JsonObject();
            o.addProperty("rspCode", 0);
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                Object v = keyValues[i + 1];
                o.add((String) keyValues[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
            }
            return json(o);
        }

        static Reply fail(int code, String msg) {
            JsonObject o = new JsonObject();
            o.addProperty("rspCode", code);
            o.addProperty("errDispMsg", msg);
            return json(o);
        }

        static Reply json(JsonObject o) {
            Reply r = new Reply();
            r.bytes = GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply bytes(String mime, byte[] data) {
            Reply r = new Reply();
            r.type = mime;
            r.bytes = data;
            return r;
        }
    }

    /** Thrown by a handler to refuse a request with an rspCode and message. */
    static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }
}

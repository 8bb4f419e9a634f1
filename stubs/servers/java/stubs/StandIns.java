/*
 * Entry point of the two stand-in servers, both on loopback with their state in memory:
 * PortalStandIn (the app's portal backend, default port 18080) and SmartIdStandIn (the client
 * library's JSON-RPC 2.0 service, default port 18081). start()/stop() are for the start command
 * and the tests. Ports: system properties standins.portalPort / standins.servicePort. start()
 * points the app's portal requests at the portal stand-in (system property secureid.portal, read
 * by api.ApiHelper); the library's base URL comes from its assets (tse.properties).
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public final class StandIns {
    /** One lock for both servers' state: a portal call may act on the service and back. */
    static final Object LOCK = new Object();
    private static PortalStandIn portal;
    private static SmartIdStandIn service;

    private StandIns() {
    }

    public static synchronized void start() throws Exception {
        if (portal != null) return;
        int portalPort = Integer.getInteger("standins.portalPort", 18080);
        service = new SmartIdStandIn(Integer.getInteger("standins.servicePort", 18081));
        try {
            portal = new PortalStandIn(portalPort);
        } catch (Exception e) {
            stop();
            throw e;
        }
        System.setProperty("secureid.portal", "http://127.0.0.1:" + portalPort);
    }

    public static synchronized void stop() {
        if (portal != null) portal.http.stop(0);
        if (service != null) service.http.stop(0);
        portal = null;
        service = null;
    }

    public static PortalStandIn portal() {
        return portal;
    }

    public static SmartIdStandIn service() {
        return service;
    }

    // ---- HTTP and JSON plumbing shared by both servers ----

    record Reply(int status, String body) {
    }

    interface Handler {
        Reply handle(HttpExchange exchange, String body) throws Exception;
    }

    static HttpServer listen(int port, Handler handler) throws IOException {
        // Both servers bind only the loopback address, so only processes on the same machine can
        // reach them.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            try {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Reply reply;
                synchronized (LOCK) {
                    reply = handler.handle(ex, body);
                }
                byte[] out = reply.body().getBytes(StandardCharsets.UTF_8);
                // Every reply is labelled as UTF-8 JSON, whatever the status or body.
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(reply.status(), out.length == 0 ? -1 : out.length);
                ex.getResponseBody().write(out);
            } catch (Exception e) {
                e.printStackTrace();
                ex.sendResponseHeaders(500, -1);
            } finally {
                ex.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-" + port);
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    /** A JSON object from key/value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v == null) continue;
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                    : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    static JsonArray arr(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonObject child(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** A JSON object body, or form/query pairs ("a=1&b=2"); anything else gives an empty object. */
    static JsonObject parse(String text) {
        JsonObject o = new JsonObject();
        if (text == null || text.isBlank()) return o;
        if (text.trim().startsWith("{")) {
            try {
                return JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                return o;
            }
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) o.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return o;
    }
}

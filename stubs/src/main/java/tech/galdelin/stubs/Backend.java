/*
 * STAND-IN: not the SDK's real backend, which can't be had here. A small in-process server on
 * 127.0.0.1 for the tests and the example: the analytics ingest, the remote config, the purchase
 * validator (which answers unpaid) and the assets, serving only what it was given or received.
 */
package tech.galdelin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The backend stand-in; its URL goes to the SDK's two URL settings. */
public class Backend implements AutoCloseable {

    private final HttpServer server;
    private final String clientKey;
    private final List<JSONObject> events = new ArrayList<>();
    private final Map<String, byte[]> assets = new HashMap<>();
    private JSONObject config;

    /** Starts on 127.0.0.1 with a free port; the ingest takes only {@code clientKey}. */
    public Backend(String clientKey) throws IOException {
        this.clientKey = clientKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/events", this::ingest);
        server.createContext("/api/remote-config/v1/config", this::config);
        server.createContext("/api/billing/v1/purchases", this::purchase);
        server.createContext("/api/assets/", this::asset);
        server.start();
    }

    /** The base URL, for both the ingest and the remote-config settings. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The events received so far, in order. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    /** Waits up to {@code millis} for a received event of that type; null if none came. */
    public synchronized JSONObject awaitEvent(String eventType, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            for (JSONObject event : events) {
                if (eventType.equals(event.optString("event_type"))) return event;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    /** The config document served from now on. */
    public synchronized void serveConfig(JSONObject document) {
        config = document;
    }

    /** The bytes served at {@code <url>/api/assets/<path>}. */
    public synchronized void serveAsset(String path, byte[] bytes) {
        assets.put(path, bytes);
    }

    /** The validator's verdict on a well-formed request: unpaid. */
    protected JSONObject verdict(JSONObject request) throws JSONException {
        return new JSONObject().put("status", "invalid");
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void ingest(HttpExchange exchange) throws IOException {
        if (!("Key " + clientKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        List<JSONObject> received = new ArrayList<>();
        try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
            JSONArray array = new JSONObject(text(in)).getJSONArray("events");
            for (int i = 0; i < array.length(); i++) received.add(array.getJSONObject(i));
        } catch (IOException | JSONException e) {
            reply(exchange, 400, JSONObject.quote(String.valueOf(e)));
            return;
        }
        synchronized (this) {
            events.addAll(received);
            notifyAll();
        }
        reply(exchange, 200, "{\"accepted\":" + received.size() + ",\"invalid\":[]}");
    }

    private void config(HttpExchange exchange) throws IOException {
        JSONObject current;
        synchronized (this) {
            current = config;
        }
        String etag = current == null ? null : "\"" + current.optString("config_id") + "\"";
        if (etag == null || etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("ETag", etag);
        reply(exchange, 200, current.toString());
    }

    private void purchase(HttpExchange exchange) throws IOException {
        String answer;
        try {
            answer = verdict(new JSONObject(text(exchange.getRequestBody()))).toString();
        } catch (JSONException e) {
            reply(exchange, 400, JSONObject.quote("not JSON: " + e.getMessage()));
            return;
        }
        reply(exchange, 200, answer);
    }

    private void asset(HttpExchange exchange) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = assets.get(exchange.getRequestURI().getPath().substring("/api/assets/".length()));
        }
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String text(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}

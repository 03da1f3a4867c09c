package tech.galdelin.sdk.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A small HTTP client on {@link HttpURLConnection}: an optional JSON body, an optional
 * {@code Authorization: Key <key>} header, no redirects, a timeout on every connect and read,
 * and a capped response body.
 */
public final class Http {

    /** The default cap on a response body. */
    public static final int MAX_BODY_BYTES = 1 << 20;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Sends one request. */
    public interface Client {
        /**
         * Sends {@code body} (none when null) with {@code method} to {@code url} and returns the
         * status, the body bytes (capped at {@code maxBytes}) and the headers. An empty or null
         * {@code apiKey} means no {@code Authorization} header.
         */
        Response send(String method, String url, String apiKey, String body, int timeoutMillis, int maxBytes)
                throws IOException;
    }

    /** A request through {@link #DEFAULT} with the body cap {@link #MAX_BODY_BYTES}. */
    public static Response send(String method, String url, String apiKey, String body, int timeoutMillis)
            throws IOException {
        return DEFAULT.send(method, url, apiKey, body, timeoutMillis, MAX_BODY_BYTES);
    }

    /** The status with the body bytes and the response headers. */
    public static final class Response {
        public final int code;
        public final byte[] data;
        // Lowercased names: HTTP header names are case-insensitive.
        private final Map<String, String> headers;

        public Response(int code, byte[] data, Map<String, String> headers) {
            this.code = code;
            // Never null: a response without a body has an empty array.
            this.data = data != null ? data : new byte[0];
            Map<String, String> lowered = new HashMap<>();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getKey() != null) {
                        // When two names differ only in case, the later entry in iteration order
                        // wins.
                        lowered.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue());
                    }
                }
            }
            this.headers = Collections.unmodifiableMap(lowered);
        }

        public String body() {
            return new String(data, UTF8);
        }

        /** The http header value, matched case-insensitively, null when the response has none. */
        public String header(String name) {
            return name != null ? headers.get(name.toLowerCase(Locale.ROOT)) : null;
        }
    }

    public static final Client DEFAULT = new Client() {
        @Override
        public Response send(String method, String url, String apiKey, String body, int timeoutMillis,
                             int maxBytes) throws IOException {
            return connect(method, url, apiKey, body, timeoutMillis, maxBytes);
        }
    };

    /**
     * The connection itself. A {@code null} body sends no body and no content type. The status
     * and the body are returned whatever the status is; only a transport failure or a body over
     * {@code maxBody} is thrown.
     */
    private static Response connect(String method, String url, String apiKey, String body,
                                    int timeoutMillis, int maxBody)
            throws IOException {
        HttpURLConnection c;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
        } catch (ClassCastException | IllegalArgumentException e) {
            // A URL of another scheme, such as file:, opens a connection that is not HTTP. The
            // cast failure becomes an IOException so callers handle a single exception type.
            throw new IOException("not an HTTP URL: " + url);
        }
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(timeoutMillis);
            c.setReadTimeout(timeoutMillis);
            // A 3xx response is returned to the caller as is, with its Location header readable
            // through header().
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            if (apiKey != null && !apiKey.isEmpty()) {
                c.setRequestProperty("Authorization", "Key " + apiKey);
            }
            if (body != null) {
                // The length counts UTF-8 bytes, not chars: "é" is one char and two bytes.
                byte[] payload = body.getBytes(UTF8);
                c.setDoOutput(true);
                // Fixed-length mode sends Content-Length and streams the payload instead of
                // buffering it inside the connection.
                c.setFixedLengthStreamingMode(payload.length);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(payload);
                }
            }
            int code = c.getResponseCode();
            Map<String, String> responseHeaders = new HashMap<>();
            for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
                // The status line maps under the null key.
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    // Only the first value of a repeated header is kept.
                    responseHeaders.put(header.getKey(), header.getValue().get(0));
                }
            }
            // For 4xx and 5xx the body comes from the error stream, because getInputStream()
            // throws for these. That stream can be null when there is no body.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            return new Response(code, in != null ? readAll(in, maxBody) : new byte[0],
                    responseHeaders);
        } finally {
            // Runs on every path, including a failed write or read.
            c.disconnect();
        }
    }

    private static byte[] readAll(InputStream in, int maxBody) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) > 0) {
                // With the default cap of 1 << 20 = 1048576, a body of exactly that size passes
                // and one more byte throws.
                if (out.size() + count > maxBody) {
                    // The chunk that would pass the cap is never written.
                    throw new IOException("body over " + maxBody + " bytes");
                }
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    private Http() {
    }
}

/*
 * Runs each Request as one GET over HttpURLConnection and turns the status, the first value of
 * each header and the body into a Response. Registering disconnect as the request's cancel action
 * lets another thread end a blocked long-poll, and a request cancelled before sending fails with
 * IOException.
 */
package tech.galdelin.sdk.remoteconfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The production transport: {@link HttpURLConnection}, no third-party networking.
 */
final class HttpConfigTransport implements ConfigTransport {

    /** Bounds what an oversized reply can take from the heap. */
    private static final int MAX_BODY_BYTES = 1024 * 1024;

    @Override
    public Response get(final Request request) throws IOException {
        final HttpURLConnection connection =
                (HttpURLConnection) new URL(request.url).openConnection();
        // cancel() can come from another thread; disconnect() breaks a blocked read.
        request.onCancel(new Runnable() {
            @Override public void run() {
                connection.disconnect();
            }
        });
        try {
            // If cancel() came first, onCancel already ran disconnect at once; throwing here keeps
            // the dropped connection from being used.
            if (request.isCancelled()) {
                throw new IOException("request cancelled");
            }
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(request.timeoutMillis);
            connection.setReadTimeout(request.timeoutMillis);
            // A 3xx is not followed, so its status reaches the fetcher as is and falls into its
            // default branch.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int code = connection.getResponseCode();
            Map<String, String> headers = new HashMap<>();
            // getHeaderFields lists the null key with the status line - it is no header.
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() == null || entry.getValue().isEmpty()) {
                    continue;
                }
                headers.put(entry.getKey(), entry.getValue().get(0));
            }
            // For 400 and above the body comes from the error stream, which can be null; that
            // gives an empty body.
            InputStream stream = code >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            String body = stream == null ? "" : readAll(stream);
            return new Response(code, body, headers);
        } finally {
            // Runs on every path, including after cancel's own disconnect.
            connection.disconnect();
        }
    }

    private static String readAll(InputStream raw) throws IOException {
        try (InputStream stream = raw) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) > 0) {
                // The check comes before the write, so the buffer never passes the cap: with
                // 1,044,000 bytes held, a full 8192-byte chunk gives 1,052,192, which is over
                // 1,048,576 and throws.
                if (out.size() + read > MAX_BODY_BYTES) {
                    throw new IOException("config body over " + MAX_BODY_BYTES + " bytes");
                }
                out.write(chunk, 0, read);
            }
            return new String(out.toByteArray(), "UTF-8");
        }
    }
}

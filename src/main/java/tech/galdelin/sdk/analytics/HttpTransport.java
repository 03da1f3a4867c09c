/*
 * Sends one already-compressed JSON body as a POST and returns the status code with at most 256
 * KiB of response text. Each call opens its own connection, writes the body at a fixed length,
 * reads the normal or error stream depending on the status, and disconnects whether or not
 * anything throws.
 */
package tech.galdelin.sdk.analytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The production {@link Transport}, posting over {@link HttpURLConnection} with redirects off. */
final class HttpTransport implements Transport {

    /**
     * Fifteen seconds to connect and thirty per read; a timeout surfaces as an IOException, which
     * the sender answers with a backoff retry.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15_000;
    private static final int READ_TIMEOUT_MILLIS = 30_000;

    // Caps the response body buffered into one String, so a huge body cannot grow the heap
    // without limit.
    private static final int MAX_BODY_BYTES = 256 * 1024;

    @Override
    public Transport.Response post(String url, String clientKey, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            // Redirects are not followed.
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            // Avoids buffering the whole body just to measure it.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Authorization", "Key " + clientKey);
            connection.setRequestProperty("Content-Type", "application/json");
            // The body must already be gzipped, as PushBody.gzip produces; this header only
            // declares it.
            connection.setRequestProperty("Content-Encoding", "gzip");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, which may be null,
            // hence the empty string below.
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Transport.Response(code, stream != null ? readAll(stream) : "");
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while (out.size() < MAX_BODY_BYTES && (read = in.read(buffer)) > 0) {
                // Math.min trims the last write to the cap: with 260,000 bytes held and 4096 read,
                // only 2,144 are kept and the loop then ends.
                out.write(buffer, 0, Math.min(read, MAX_BODY_BYTES - out.size()));
            }
            return new String(out.toByteArray(), "UTF-8");
        }
    }
}

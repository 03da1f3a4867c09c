package tech.galdelin.sdk.remoteconfig;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The HTTP transport behind the fetcher.
 */
interface ConfigTransport {

    final class Request {
        final String url;
        final Map<String, String> headers;

        /** Applied to both connect and read: the long-poll timeout must span the wait window. */
        final int timeoutMillis;
        /**
         * Both fields are guarded by this.
         */
        private boolean cancelled;
        private Runnable onCancel;

        Request(String url, Map<String, String> headers, int timeoutMillis) {
            this.url = url;
            this.headers = Collections.unmodifiableMap(headers);
            this.timeoutMillis = timeoutMillis;
        }

        /**
         * Marks the request cancelled and runs the registered cancel action, if any - a poll
         * cancelled during stop would otherwise block for the whole window.
         */
        void cancel() {
            Runnable onCancel;
            // The flag flips once under the monitor, so the action runs at most once and outside
            // the monitor.
            synchronized (this) {
                if (cancelled) {
                    return;
                }
                cancelled = true;
                onCancel = this.onCancel;
            }
            if (onCancel != null) {
                onCancel.run();
            }
        }

        synchronized boolean isCancelled() {
            return cancelled;
        }

        /**
         * When cancel came first, the action runs at once so that cancellation is not lost.
         */
        void onCancel(Runnable disconnect) {
            synchronized (this) {
                if (!cancelled) {
                    this.onCancel = disconnect;
                    return;
                }
            }
            disconnect.run();
        }
    }

    final class Response {
        final int code;
        final String body;

        private final Map<String, String> headers;

        Response(int code, String body, Map<String, String> headers) {
            this.code = code;
            this.body = body;
            // Case-insensitive, independent of the transport: HttpURLConnection keeps the
            // server's casing.
            this.headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            this.headers.putAll(headers);
        }

        String header(String name) {
            return headers.get(name);
        }
    }

    /** Runs a request and returns its answer; {@link IOException} on a network failure. */
    Response get(Request request) throws IOException;
}

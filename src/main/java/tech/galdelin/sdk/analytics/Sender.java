package tech.galdelin.sdk.analytics;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.galdelin.sdk.core.SdkLog;

/** Sends bursts of up to {@link #PUSH_SIZE} events, oldest first. */
final class Sender {

    /**
     * The default burst size; a 200 restores it after any 413 halving.
     */
    static final int PUSH_SIZE = 500;

    enum Kind { EMPTY, SENT, RETRY, DROPPED, WAITING }

    /** Outcome of one burst. */
    static final class Result {

        final Kind kind;

        /** For {@link Kind#RETRY}: the wait before the next attempt. */
        final long retryAfterMillis;

        Result(Kind kind, long retryAfterMillis) {
            this.kind = kind;
            this.retryAfterMillis = retryAfterMillis;
        }
    }

    /** The live user id source, injected into events that were built without one. */
    interface UserIdSource {
        String userId();
    }

    private final EventQueue queue;
    private final Transport transport;
    private final String url;
    private final String clientKey;
    private final EventFactory.Clock clock;
    private final Backoff backoff;
    private final UserIdSource userIds;

    // Halved after a 413 and restored after a successful push.
    private int pushSize = PUSH_SIZE;

    Sender(EventQueue queue, Transport transport, String url, String clientKey, EventFactory.Clock clock,
            Backoff backoff, UserIdSource userIds) {
        this.queue = queue;
        this.transport = transport;
        this.url = url;
        this.clientKey = clientKey;
        this.clock = clock;
        this.backoff = backoff;
        this.userIds = userIds;
    }

    /** Sends at most one burst of the oldest still-present events. */
    Result pushOnce() {
        // head does not remove anything. Events stay queued until the response decides, so a retry
        // resends the same oldest events.
        List<JSONObject> chunk = queue.head(pushSize);
        if (chunk.isEmpty()) {
            return new Result(Kind.EMPTY, 0);
        }
        // Without an identity the push waits.
        String userId = userIds.userId();
        // WAITING keeps every event; the engine stops its loop, and a later tick or flush tries
        // again.
        if (userId == null) {
            return new Result(Kind.WAITING, 0);
        }
        // Events built before the identity was known get it at send time.
        for (JSONObject event : chunk) {
            // Events built with a user id keep their own.
            if (!event.has("user_id")) {
                try {
                    event.put("user_id", userId);
                } catch (JSONException error) {
                    throw new IllegalStateException(error);
                }
            }
        }
        byte[] body;
        try {
            // The clock is read per attempt, so each retry carries a fresh sent_at.
            body = PushBody.gzip(chunk, clock.nowMillis());
        } catch (RuntimeException error) {
            // A body that cannot be built never will be; drop the burst.
            queue.removeHead(chunk.size());
            SdkLog.e("Analytics push body could not be built, dropped " + chunk.size()
                    + " events: " + error);
            return new Result(Kind.DROPPED, 0);
        }
        Transport.Response response;
        try {
            // Both failure paths below use the backoff and keep the burst queued.
            response = transport.post(url, clientKey, body);
        } catch (IOException error) {
            SdkLog.w("Analytics push failed, will retry: " + error);
            return retry();
        } catch (RuntimeException error) {
            // A transport defect must not escape to the worker thread.
            SdkLog.e("Analytics push could not be sent, will retry: " + error);
            return retry();
        }
        switch (response.code) {
            case 200:
                // The queue is touched only on the engine's scheduler thread, so its head is still
                // the chunk just sent.
                queue.removeHead(chunk.size());
                logResult(chunk.size(), response.body);
                backoff.reset();
                pushSize = PUSH_SIZE;
                return new Result(Kind.SENT, 0);
            case 429:
                SdkLog.w("Analytics push got 429, will retry");
                return retry();
            case 413:
                if (chunk.size() > 1) {
                    // Halving starts from the actual chunk size, not pushSize. Example: 500, 250,
                    // 125, 62, 31, 15, 7, 3, 1; a lone event that still gets 413 is dropped.
                    pushSize = Math.max(1, chunk.size() / 2);
                    SdkLog.w("Analytics push of " + chunk.size()
                            + " events is too large, halving the push size");
                    return new Result(Kind.RETRY, 0);
                }
                // A single oversized event is dropped alone so it cannot block the rest of the
                // queue.
                queue.removeHead(1);
                SdkLog.e("Analytics event is too large for the ingest, dropped");
                return new Result(Kind.DROPPED, 0);
            default:
                // 5xx is treated as transient and retried. Every other code not handled above is
                // dropped as permanent, including 3xx and 2xx codes other than 200.
                if (response.code >= 500) {
                    SdkLog.w("Analytics push got " + response.code + ", will retry");
                    return retry();
                }
                queue.removeHead(chunk.size());
                if (response.code == 401) {
                    SdkLog.e("Analytics push got 401: the client key is wrong or revoked; dropped "
                            + chunk.size() + " events");
                } else {
                    SdkLog.e("Analytics push got " + response.code + ", dropped " + chunk.size()
                            + " events: " + abbreviate(response.body));
                }
                return new Result(Kind.DROPPED, 0);
        }
    }

    private static String abbreviate(String text) {
        final int max = 1024;
        // Keeps at most 1,024 characters, followed by "...".
        return text.length() > max ? text.substring(0, max) + "..." : text;
    }

    /** Consumes one backoff step and reports the wait before the same burst is retried. */
    private Result retry() {
        // Each call advances the backoff; only a 200 resets it.
        return new Result(Kind.RETRY, backoff.nextDelayMillis());
    }

    /**
     * Logs the ingest's per-event answer to a 200: the accepted count and each invalid event's
     * index, event_id and reason.
     */
    private static void logResult(int sent, String body) {
        try {
            // An empty body, as the transport returns when there is no stream, fails to parse and
            // only logs a warning. The push result does not depend on this logging.
            JSONObject json = new JSONObject(body);
            JSONArray invalid = json.optJSONArray("invalid");
            // opt returns null for a missing key, which is logged as "null".
            SdkLog.d("Analytics push: sent " + sent + ", accepted " + json.opt("accepted")
                    + ", invalid " + (invalid == null ? 0 : invalid.length()));
            if (invalid == null) {
                return;
            }
            for (int i = 0; i < invalid.length(); i++) {
                JSONObject entry = invalid.getJSONObject(i);
                SdkLog.w("Analytics event rejected: index=" + entry.opt("index") + " event_id="
                        + entry.opt("event_id") + " reason=" + entry.opt("reason"));
            }
        } catch (JSONException error) {
            SdkLog.w("Analytics ingest answered 200 with an unreadable body");
        }
    }
}

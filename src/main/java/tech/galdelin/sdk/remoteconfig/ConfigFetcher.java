package tech.galdelin.sdk.remoteconfig;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tech.galdelin.sdk.core.ConfigStore;
import tech.galdelin.sdk.core.Sdk;
import tech.galdelin.sdk.core.SdkLog;
import tech.galdelin.sdk.core.UserIdCallback;

/**
 * The module's fetch engine.
 *
 * <p>Every request carries the {@code user_id} and the app's {@code client_key}; a request without
 * a known {@code user_id} never leaves the client. The time source and the scheduler are injected.
 */
final class ConfigFetcher {

    /**
     * Wait window the client asks the server to long-poll for. The client HTTP timeout must
     * exceed it by a margin.
     */
    static final int WAIT_SECONDS = 60;

    /** Minimum spacing between two polls, and the pause after a 304. */
    static final long MIN_POLL_INTERVAL_MILLIS = 5_000;

    /** Reply timeout of a single (non-polling) fetch. */
    static final int TIMEOUT_MILLIS = 10_000;

    /** Reply timeout of a long-poll request: the wait window plus a safety margin. */
    static final int POLL_TIMEOUT_MILLIS = (WAIT_SECONDS + 15) * 1000;

    /**
     * Failure backoff doubles from here: 1, 2, 4, 8, 16, 32 s, then 64 is capped to 60 s. The 5 s
     * default covers a 503 whose Retry-After is missing or not numeric.
     */
    static final long FIRST_BACKOFF_MILLIS = 1_000;
    static final long MAX_DELAY_MILLIS = 60_000;
    static final long DEFAULT_RETRY_AFTER_MILLIS = 5_000;

    /**
     * Delay strategy: runs a task after the given delay and supplies the current time.
     */
    interface Scheduler {
        /**
         * Returns a handle so stopPolling can cancel a task that has not run yet.
         */
        Cancellable schedule(Runnable task, long delayMillis);

        /**
         * Used only to measure how long a poll took, for the minimum interval.
         */
        long nowMillis();
    }

    interface Cancellable {
        void cancel();
    }

    /**
     * Whether a fetched config is activated immediately.
     */
    interface ApplyPolicy {
        boolean immediately();
    }

    private final ConfigStore store;
    private final ConfigTransport transport;
    private final String endpoint;
    private final String clientKey;
    private final String appVersion;
    private final Scheduler scheduler;
    private final ApplyPolicy policy;

    private final Object lock = new Object();

    /**
     * Guarded by lock, like generation, scheduled, inFlight and backoffMillis.
     */
    private boolean polling;

    // Bumped on start and on stop; a task captures the value it was scheduled under and
    // abandons its work when it finishes under another one - a stopped cycle must not leave a
    // pending response applied into a later cycle.
    private long generation;

    private Cancellable scheduled;
    private ConfigTransport.Request inFlight;

    // Current backoff delay; reset by a 304 or a valid config.
    private long backoffMillis;

    ConfigFetcher(ConfigStore store, ConfigTransport transport, String backendUrl,
                  String clientKey, String appVersion, Scheduler scheduler, ApplyPolicy policy) {
        this.store = store;
        this.transport = transport;
        while (backendUrl.endsWith("/")) {
            backendUrl = backendUrl.substring(0, backendUrl.length() - 1);
        }
        this.endpoint = backendUrl + "/api/remote-config/v1/config";
        this.clientKey = clientKey;
        // A null version is sent as an empty app_version parameter.
        this.appVersion = appVersion != null ? appVersion : "";
        this.scheduler = scheduler;
        this.policy = policy;
    }

    /**
     * One explicit fetch: no {@code wait}, {@code If-None-Match} = the pending or applied id.
     * Returns {@code true} when a new config was stored.
     */
    boolean fetch() {
        if (!hasKey()) {
            SdkLog.e("remote-config: fetch dropped, the SDK is not initialised");
            return false;
        }
        // Blocks the calling thread for up to 10 s while the user id is unknown.
        if (!awaitUserId()) {
            SdkLog.e("remote-config: fetch dropped, the user id is not known yet");
            return false;
        }
        ConfigTransport.Response response;
        try {
            // Transport failures, including a cancelled request, end as false and are never thrown
            // to the caller.
            response = transport.get(request(false));
        } catch (Exception e) {
            SdkLog.e("remote-config: fetch failed: " + e);
            return false;
        }
        switch (response.code) {
            case 200:
                // Reports true only when the store accepts the body as a new pending config.
                if (store.setPending(response.body)) {
                    SdkLog.i("remote-config: fetched config " + store.pendingId() + ", pending");
                    applyIfImmediate();
                    return true;
                }
                return false;
            case 304:
                SdkLog.i("remote-config: fetch, config not modified");
                return false;
            // A single fetch never retries; Retry-After is only logged here.
            case 503:
                String retry = response.header("Retry-After");
                SdkLog.e("remote-config: fetch, delivery unavailable, retry after "
                        + (retry != null ? retry : "?") + " s");
                return false;
            default:
                SdkLog.e("remote-config: fetch, status " + response.code);
                return false;
        }
    }

    /** Starts the server-driven poll cycle; idempotent. */
    void startPolling() {
        if (!hasKey()) {
            return;
        }
        final long gen;
        synchronized (lock) {
            if (polling) {
                return;
            }
            polling = true;
            // The new generation makes tasks and user-id callbacks of earlier cycles ignore
            // themselves.
            gen = ++generation;
            // Each cycle starts with no backoff.
            backoffMillis = 0;
            // The first poll carries user_id; when the id is not known yet it is scheduled once
            // the id arrives instead of going out without the parameter.
            if (Sdk.userId() != null) {
                scheduleLocked(0);
                return;
            }
        }
        // The generation check prevents a stale schedule when the cycle was restarted or
        // stopped before the id arrived.
        SdkLog.d("remote-config: the first poll waits for the user id");
        Sdk.whenUserIdKnown(new UserIdCallback() {
            @Override
            public void onUserId(String userId) {
                synchronized (lock) {
                    if (gen == generation) {
                        scheduleLocked(0);
                    }
                }
            }
        });
    }

    /**
     * Blocks until the user id is known, with a 10-second ceiling.
     *
     * <p>Returns {@code true} at once when the user id is already set, or when
     * {@link Sdk#whenUserIdKnown} fires within the timeout; {@code false} on timeout or interrupt.
     */
    private static boolean awaitUserId() {
        if (Sdk.userId() != null) {
            return true;
        }
        final CountDownLatch known = new CountDownLatch(1);
        Sdk.whenUserIdKnown(new UserIdCallback() {
            @Override public void onUserId(String userId) {
                known.countDown();
            }
        });
        try {
            return known.await(USER_ID_AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Ceiling for the blocking user-id wait in fetch(). */
    private static final long USER_ID_AWAIT_TIMEOUT_MS = 10_000L;

    /** Stops the cycle and cancels the in-flight request; idempotent. */
    void stopPolling() {
        final ConfigTransport.Request pending;
        synchronized (lock) {
            if (!polling) {
                return;
            }
            polling = false;
            // The bump makes an already dispatched poll task, or a response still in flight,
            // discard itself.
            generation++;
            if (scheduled != null) {
                scheduled.cancel();
                scheduled = null;
            }
            pending = inFlight;
            inFlight = null;
        }
        // Cancelled outside the lock, so the transport's disconnect action never runs while the
        // lock is held.
        if (pending != null) {
            pending.cancel();
        }
    }

    boolean isPolling() {
        synchronized (lock) {
            return polling;
        }
    }

    /**
     * Caller must hold lock. The task is tagged with the current generation.
     */
    private void scheduleLocked(long delayMillis) {
        final long gen = generation;
        scheduled = scheduler.schedule(new Runnable() {
            @Override public void run() {
                poll(gen);
            }
        }, delayMillis);
    }

    /**
     * The transport call runs outside the lock, so stopPolling can proceed during a long poll of
     * up to 75 s.
     */
    private void poll(long gen) {
        ConfigTransport.Request request;
        synchronized (lock) {
            if (gen != generation) {
                // The cycle was stopped after this task was dispatched.
                return;
            }
            scheduled = null;
            // Registered before the lock is released so stopPolling can cancel it.
            request = inFlight = request(true);
        }
        // The interval counts from the start of the request, not from its answer.
        long startedAt = scheduler.nowMillis();
        ConfigTransport.Response response = null;
        Exception error = null;
        try {
            response = transport.get(request);
        } catch (Exception e) {
            error = e;
        }
        boolean applyNow = false;
        synchronized (lock) {
            if (gen != generation) {
                // stop() ran while the request was in flight: its answer must not schedule into
                // the next cycle nor extend the backoff counter.
                SdkLog.d("remote-config: answer of a stopped poll ignored");
                return;
            }
            inFlight = null;
            long delay;
            if (error != null) {
                SdkLog.w("remote-config: poll failed: " + error);
                delay = backoffLocked();
            } else if (response.code == 200) {
                // Any valid result other than NEW still resets the backoff; only NEW triggers
                // activation.
                ConfigStore.Received received = store.receive(response.body);
                applyNow = received == ConfigStore.Received.NEW;
                if (applyNow) {
                    SdkLog.i("remote-config: polled config " + store.pendingId() + ", pending");
                }
                if (received == ConfigStore.Received.INVALID) {
                    delay = backoffLocked();
                } else {
                    backoffMillis = 0;
                    // For example, a 304 answered after 1.2 s waits another 3.8 s; a 60 s long
                    // poll is repolled at once.
                    delay = restOfMinInterval(startedAt);
                }
            } else if (response.code == 304) {
                backoffMillis = 0;
                delay = restOfMinInterval(startedAt);
            } else if (response.code == 503) {
                // A 503 neither grows nor resets the backoff counter.
                delay = retryAfterMillis(response.header("Retry-After"));
                SdkLog.w("remote-config: poll, delivery unavailable, retry in " + delay + " ms");
            } else {
                SdkLog.w("remote-config: poll, status " + response.code);
                delay = backoffLocked();
            }
            // Every outcome reschedules, so only stopPolling ends the cycle.
            scheduleLocked(delay);
        }
        if (applyNow) {
            // Outside the lock: activation may run app code.
            applyIfImmediate();
        }
    }

    private long restOfMinInterval(long startedAt) {
        // Clamped at 0 when the request took longer than the 5 s minimum.
        return Math.max(0, MIN_POLL_INTERVAL_MILLIS - (scheduler.nowMillis() - startedAt));
    }

    /** 1 s, 2 s, 4 s ... 60 s cap; a valid config resets the counter. */
    private long backoffLocked() {
        backoffMillis = backoffMillis == 0
                ? FIRST_BACKOFF_MILLIS
                : Math.min(backoffMillis * 2, MAX_DELAY_MILLIS);
        return backoffMillis;
    }

    /** The {@code Retry-After} of a 503 reply, in seconds, clamped to 1-60. */
    static long retryAfterMillis(String headerValue) {
        if (headerValue == null) {
            return DEFAULT_RETRY_AFTER_MILLIS;
        }
        long seconds;
        try {
            seconds = Long.parseLong(headerValue.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_RETRY_AFTER_MILLIS;
        }
        // Clamped before multiplying, so the result cannot overflow: "30" gives 30000, "0" or "-5"
        // give 1000, "3600" gives 60000.
        return Math.max(1, Math.min(seconds, 60)) * 1000;
    }

    private void applyIfImmediate() {
        // With a null policy or false, a fetched config stays pending until activated elsewhere.
        if (policy != null && policy.immediately()) {
            store.activate();
        }
    }

    private boolean hasKey() {
        return clientKey != null && !clientKey.isEmpty();
    }

    /**
     * Builds a config request: {@code user_id}, {@code platform=android}, {@code app_version} and
     * {@code sdk_version} as query params, the conditional header, and the {@code wait=60} marker
     * when the long-poll window is wanted.
     */
    private ConfigTransport.Request request(boolean withWait) {
        // escape turns a null user id into an empty user_id value.
        StringBuilder url = new StringBuilder(endpoint)
                .append("?user_id=").append(escape(Sdk.userId()))
                .append("&platform=android")
                .append("&app_version=").append(escape(appVersion))
                .append("&sdk_version=").append(escape("0.1.0"))
                .append(withWait ? "&wait=" + WAIT_SECONDS : "");
        Map<String, String> headers = new LinkedHashMap<>();
        // The key goes only through this header - request URLs end up in logs and proxies.
        headers.put("Authorization", "Key " + clientKey);
        // The pending id takes precedence over the applied one.
        String ifNoneMatch = store.pendingId();
        if (ifNoneMatch == null) {
            ifNoneMatch = store.appliedId();
        }
        if (ifNoneMatch != null) {
            // Sent quoted, as an entity tag.
            headers.put("If-None-Match", "\"" + ifNoneMatch + "\"");
        }
        // A poll gets 75 s (60 s window plus 15 s); a single fetch gets 10 s.
        return new ConfigTransport.Request(url.toString(), headers,
                withWait ? POLL_TIMEOUT_MILLIS : TIMEOUT_MILLIS);
    }

    /** RFC 3986 unreserved set only - every other byte percent-encoded, UTF-8. */
    static String escape(String value) {
        if (value == null) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        StringBuilder out = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            // Masked to 0-255 because Java bytes are signed; UTF-8 "é" becomes "%C3%A9".
            char c = (char) (b & 0xFF);
            boolean unreserved = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == '_' || c == '~';
            if (unreserved) {
                out.append(c);
            } else {
                out.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0x0F));
            }
        }
        return out.toString();
    }

    private static final String HEX = "0123456789ABCDEF";
}

/*
 * Keeps caller-initiated receipt validations in an insertion-ordered map, mirrors that map to a
 * JSON file, and posts each entry through the Validator until it gets a final verdict. validate()
 * builds the request body, starts a safety-net timer and waits for the user id; add() then stores
 * the call and send() posts it on the io executor. answered() either removes the call and resolves
 * its callback, or schedules a backoff retry that a generation number can cancel. One lock guards
 * the map, the loaded flag and every Call's mutable fields. load() runs lazily before the map is
 * touched.
 */
package tech.galdelin.sdk.billing;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.galdelin.sdk.core.BillingPort;
import tech.galdelin.sdk.core.PurchaseAttempt;
import tech.galdelin.sdk.core.PurchaseAttempts;
import tech.galdelin.sdk.core.SdkLog;
import tech.galdelin.sdk.core.UserIdCallback;

/**
 * The validation queue for caller-initiated {@code validate(...)} calls, sent with
 * {@code ack: "client"}. Each call is keyed by a fresh call id so its callback
 * resolves exactly once. A call stays here, written to the queue file, until the
 * backend answers, so an unanswered validation survives a relaunch.
 */
final class ValidationQueue {
    /**
     * Delay before the first retry. It doubles with each consecutive failure: 1 failure gives
     * 2,000 ms, 2 give 4,000 ms, 5 give 32,000 ms, and 6 would give 64,000 ms, which MAX_RETRY_MS
     * caps at 60,000.
     */
    static final long FIRST_RETRY_MS = 2_000L;
    // backoff cap
    static final long MAX_RETRY_MS = 60_000L;
    // validate(...)'s safety-net timeout
    static final long ANSWER_TIMEOUT_MS = 30_000L;

    /** A status + the entitlement details the validation answer carried. */
    static final class Result {
        /**
         * TEST is chosen only when the backend answers "valid" with "test": true. UNAVAILABLE
         * never comes from an answer; validate's timer sets it.
         */
        static final String VALID = "valid";
        static final String TEST = "test";
        static final String INVALID = "invalid";
        static final String PENDING = "pending";
        static final String UNAVAILABLE = "unavailable";

        final String status;
        final String purchaseId;
        final String sku;
        final String productId;

        /**
         * Null ids become "", so json() and callers always get strings; status is stored as given.
         */
        Result(String status, String purchaseId, String sku, String productId) {
            this.status = status;
            this.purchaseId = purchaseId == null ? "" : purchaseId;
            this.sku = sku == null ? "" : sku;
            this.productId = productId == null ? "" : productId;
        }

        static Result of(String status) {
            return new Result(status, "", "", "");
        }

        /**
         * Maps the answer's status. "valid" becomes TEST or VALID and "pending" becomes PENDING.
         * "invalid" and "already_used" become INVALID quietly, and any other value becomes INVALID
         * with a warning.
         */
        static Result fromAnswer(JSONObject body) {
            String s = body.optString("status");
            String status;
            if ("valid".equals(s)) {
                status = body.optBoolean("test", false) ? TEST : VALID;
            } else if ("pending".equals(s)) {
                status = PENDING;
            } else {
                if (!"invalid".equals(s) && !"already_used".equals(s)) {
                    SdkLog.w("billing: validate: status '" + s + "' taken as invalid");
                }
                status = INVALID;
            }
            return new Result(
                    status,
                    body.optString("purchase_id"),
                    body.optString("sku"),
                    body.optString("product_id"));
        }

        /** The result as a JSON object. */
        JSONObject json() {
            try {
                return new JSONObject()
                        .put("status", status)
                        .put("purchase_id", purchaseId)
                        .put("sku", sku)
                        .put("product_id", productId);
            } catch (JSONException e) {
                throw new IllegalStateException(e); // string puts, cannot happen
            }
        }
    }

    /** Provides the user id once it is known. */
    interface UserIdSource {
        void whenKnown(UserIdCallback callback);
    }

    /** Provides the remote config id riding along in validate. */
    interface ConfigIdSource {
        String get();
    }

    /** Runs work after a delay. */
    interface Scheduler {
        void after(long ms, Runnable task);
    }

    /** One receipt awaiting an answer, retried until one comes. */
    private static final class Call {
        /**
         * Either a fresh UUID or the id read back from the file.
         */
        final String id;
        final JSONObject body; // receipt + context + user_id
        PurchaseAttempt attempt; // correlation + entitlement state for this validation call
        /**
         * Consecutive failed sends since the last retryNow reset; drives the backoff exponent.
         */
        int failures;
        /**
         * Set while a post runs, so a retry timer and retryNow cannot post the same call twice at
         * once.
         */
        boolean inFlight;
        /**
         * Bumped by every retryNow and every failure. A scheduled retry fires only if the number
         * is unchanged, so older timers fall silent.
         */
        int retryGeneration;
        // validate(...)'s callback, one-shot; calls loaded from the file have none
        BillingPort.Callback<Result> callback;

        Call(String id, JSONObject body) {
            this.id = id;
            this.body = body;
        }
    }

    /** <b>Resolves</b> one validate call exactly once: the answer, or the safety-net timeout. */
    private static final class Once implements BillingPort.Callback<Result> {
        private final BillingPort.Callback<Result> target;
        private final Executor executor;
        /**
         * Guarded by this object's monitor, not by the queue lock.
         */
        private boolean called;

        Once(BillingPort.Callback<Result> target, Executor executor) {
            this.target = target;
            this.executor = executor;
        }

        @Override
        public void done(Result res) {
            offer(res);
        }

        /**
         * Returns true only for the first result offered, which is how the timeout learns whether
         * it won. A null target still consumes the one shot. Delivery happens on the executor
         * outside the monitor, and a throwing callback is logged, never rethrown.
         */
        boolean offer(Result res) {
            synchronized (this) {
                if (called) {
                    return false;
                }
                called = true;
            }
            if (target == null) {
                return true;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        target.done(res);
                    } catch (RuntimeException failure) {
                        SdkLog.e("billing: the validate callback failed: " + failure);
                    }
                }
            });
            return true;
        }
    }

    private final File file;
    private final Validator validator;
    private final Executor io;
    private final Scheduler scheduler;
    private final Executor callbacks;
    private final UserIdSource userIds;
    private final ConfigIdSource configIds;
    /**
     * Guards calls, loaded, and the inFlight, failures, retryGeneration, attempt and callback
     * fields of each Call.
     */
    private final Object lock = new Object();
    /**
     * Insertion order fixes both the order calls are written to the file and the order retryNow
     * sends them.
     */
    private final Map<String, Call> calls = new LinkedHashMap<>(); // insertion order
    private final PurchaseAttempt.Env attemptEnv;

    /**
     * Once true it stays true, so the file is read at most once per instance, even when it was
     * unreadable.
     */
    private boolean loaded;

    ValidationQueue(
            File file,
            Validator validator,
            Executor io,
            Scheduler scheduler,
            Executor callbacks,
            UserIdSource userIds,
            ConfigIdSource configIds) {
        this(file, validator, io, scheduler, callbacks, userIds, configIds, PurchaseAttempt.Env.DEFAULT);
    }

    /** Lets the {@link PurchaseAttempt.Env} be injected. */
    ValidationQueue(
            File file,
            Validator validator,
            Executor io,
            Scheduler scheduler,
            Executor callbacks,
            UserIdSource userIds,
            ConfigIdSource configIds,
            PurchaseAttempt.Env attemptEnv) {
        this.file = file;
        this.validator = validator;
        this.io = io;
        this.scheduler = scheduler;
        this.callbacks = callbacks;
        this.userIds = userIds;
        this.configIds = configIds;
        this.attemptEnv = attemptEnv;
    }

    /** Loads the stored queue and retries what is in it. */
    void start() {
        load();
        retryNow();
    }

    /** Retries every queued call that is not in flight now, the backoff reset. */
    void retryNow() {
        // Collects under the lock, then sends outside it; send() takes the lock itself and hands
        // the post to the io executor.
        List<Call> toSend = new ArrayList<>();
        synchronized (lock) {
            load();
            for (Call call : calls.values()) {
                call.failures = 0;
                // Cancels any pending backoff timer. A call still in flight is skipped here; when
                // its answer is a failure, answered() schedules a retry starting from failures =
                // 1, so 2,000 ms.
                call.retryGeneration++;
                if (!call.inFlight) {
                    toSend.add(call);
                }
            }
        }
        for (Call call : toSend) {
            send(call);
        }
    }

    /**
     * A caller-initiated validation: queues it with a fresh call id, stamped with
     * the user id, then resolves with the status + entitlement details the backend
     * answered. Never rejects: a malformed receipt or a 400 ends as
     * {@code "invalid"}, no answer within {@link #ANSWER_TIMEOUT_MS} as
     * {@code "unavailable"} while the queue keeps trying. A later answer only
     * updates the attempt.
     */
    void validate(JSONObject receipt, JSONObject options, BillingPort.Callback<Result> callback) {
        // Funnels the answer, the timeout and the early INVALID through one Once, so the caller
        // hears exactly one result on the callbacks executor.
        Once once = new Once(callback, callbacks);
        PurchaseAttempt attempt;
        final JSONObject call;
        try {
            // The attempt is made first so request() can write its correlation into the context.
            attempt = attempt(receipt);
            call = request(receipt, options, attempt);
        } catch (JSONException e) {
            // a missing provider or a malformed receipt, taken as invalid
            SdkLog.e("billing: validate: " + e.getMessage() + ", taken as invalid");
            // Nothing is queued and no timer is armed for a request that cannot be built.
            once.done(Result.of(Result.INVALID));
            return;
        }
        // Armed before the user id is known, so time spent waiting for the id counts toward the 30
        // s.
        scheduler.after(ANSWER_TIMEOUT_MS, new Runnable() {
            @Override
            public void run() {
                // Only when no answer came first; the call stays queued, and a later answer only
                // updates the attempt.
                if (once.offer(Result.of(Result.UNAVAILABLE))) {
                    SdkLog.w("billing: validate: no answer within "
                            + (ANSWER_TIMEOUT_MS / 1_000L) + " s, the SDK keeps trying");
                    attempt.pending("validation");
                }
            }
        });
        // add() may run later and on another thread, once the user id arrives.
        userIds.whenKnown(new UserIdCallback() {
            @Override
            public void onUserId(String userId) {
                add(call, userId, once, attempt);
            }
        });
    }

    // ----------------------------------------------------------------- the flights

    private PurchaseAttempt attempt(JSONObject receipt) {
        String provider = receipt != null ? receipt.optString("provider") : "";
        String productId = ReceiptProduct.of(provider, receipt);
        String[] ids = PurchaseAttempts.open(productId);
        // Continues an open attempt for the product when PurchaseAttempts.open returns ids, else
        // creates one; either way the provider and product are set on it.
        return (ids != null ? PurchaseAttempt.of(attemptEnv, "validate", ids[0], ids[1], false)
                : PurchaseAttempt.create(attemptEnv, "validate", null))
                .provider(provider).product(productId, null);
    }

    /**
     * Calls loaded from the file carry no attempt; one is rebuilt from the stored context on first
     * use and then cached on the call. Must run under the lock, since it writes call.attempt.
     */
    private PurchaseAttempt attemptOf(Call call) {
        if (call.attempt != null) {
            return call.attempt;
        }
        String provider = call.body.optString("provider");
        call.attempt = PurchaseAttempt.fromContext(attemptEnv, "validate",
                call.body.optJSONObject("context"), true)
                .provider(provider)
                .product(ReceiptProduct.of(provider, call.body.optJSONObject("receipt")), null);
        return call.attempt;
    }

    private void add(JSONObject body, String userId, Once callback, PurchaseAttempt attempt) {
        final Call call;
        try {
            // user_id is put into the request body object itself, so the stored body carries it.
            call = new Call(UUID.randomUUID().toString(), body.put("user_id", userId));
            call.attempt = attempt;
        } catch (JSONException e) {
            SdkLog.e("billing: validate: " + e + ", taken as invalid");
            callback.done(Result.of(Result.INVALID));
            return;
        }
        synchronized (lock) {
            load();
            call.callback = callback;
            calls.put(call.id, call);
            // Saved before sending, so a call whose post is still pending is already on disk.
            save();
        }
        send(call);
    }

    private void send(final Call call) {
        synchronized (lock) {
            // Drops a send for a call that is already posting, or that is no longer the map's
            // entry for its id, for example one removed by an answer before a timer fired.
            if (call.inFlight || calls.get(call.id) != call) {
                return;
            }
            call.inFlight = true;
        }
        io.execute(new Runnable() {
            @Override
            public void run() {
                // Read on each send. A missing URL or empty key yields a null answer, which counts
                // as a failure and goes into backoff.
                String url = validator.url();
                String clientKey = validator.clientKey();
                Validator.Answer answer = url != null && clientKey != null && !clientKey.isEmpty()
                        ? validator.post(url, call.body.toString())
                        : null;
                if (answer == null) {
                    SdkLog.e("billing: validate: no Validator URL or client key, retrying later");
                }
                answered(call, answer);
            }
        });
    }

    private void answered(final Call call, Validator.Answer answer) {
        final Result result;
        // ANSWERED and BAD_REQUEST are final; RETRY or a null answer leaves the call queued.
        if (answer != null && answer.kind == Validator.Answer.Kind.ANSWERED) {
            result = Result.fromAnswer(answer.body);
        } else if (answer != null && answer.kind == Validator.Answer.Kind.BAD_REQUEST) {
            result = Result.of(Result.INVALID);
        } else {
            result = null;
        }
        final PurchaseAttempt attempt;
        final BillingPort.Callback<Result> callback;
        final long delay;
        final int generation;
        synchronized (lock) {
            attempt = attemptOf(call);
            call.inFlight = false;
            if (result != null) {
                calls.remove(call.id);
                save();
                // Taken and cleared under the lock so only one answer can deliver it; Once also
                // drops it if the timeout already resolved.
                callback = call.callback;
                call.callback = null;
                delay = 0L;
                generation = 0;
            } else {
                call.failures++;
                // The shift exponent is capped at 10, so a long failure streak cannot overflow:
                // 2,000 << 10 = 2,048,000, which the 60,000 cap then clips.
                delay = Math.min(MAX_RETRY_MS, FIRST_RETRY_MS << Math.min(call.failures - 1, 10));
                generation = ++call.retryGeneration;
                callback = null;
            }
        }
        if (result != null) {
            // Uses the raw status, not result.status. A test answer still reads "valid" here and
            // leaves the attempt open, while "already_used" or an unknown status reaches
            // validationFailed under its own name. A 400 is reported as "invalid".
            String status = answer.kind == Validator.Answer.Kind.BAD_REQUEST
                    ? Result.INVALID
                    : answer.body.optString("status");
            if (Result.PENDING.equals(status)) {
                attempt.pending("store");
            } else if (!Result.VALID.equals(status)) {
                // a terminal failure: report it and end the attempt
                SkuPurchases.validationFailed(attempt, status);
                PurchaseAttempts.end(attempt.productId(), attempt.attemptId);
            }
            // Null for calls loaded from the file, so their answer only updates the attempt.
            if (callback != null) {
                callback.done(result);
            }
            return;
        }
        scheduler.after(delay, new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // A retryNow or a newer failure has moved the generation on, so this timer is
                    // stale.
                    if (call.retryGeneration != generation) {
                        return;
                    }
                }
                send(call);
            }
        });
    }

    // ------------------------------------------------------------------- the call

    /**
     * The backend's request body from a caller's {@code validate(...)} payload: the receipt as
     * given, a {@code context} {@code {flow: "validate"}} plus the optional
     * placement, offer and (string-valued) extra. Throws when the receipt or its
     * provider is missing or the receipt lacks the fields the provider needs.
     */
    private JSONObject request(JSONObject receipt, JSONObject options, PurchaseAttempt attempt) throws JSONException {
        if (receipt == null) {
            throw new JSONException("no receipt");
        }
        String provider = receipt.optString("provider");
        if (provider.isEmpty()) {
            throw new JSONException("the receipt has no provider");
        }
        // Copies every receipt field except provider, which moves to the top level of the body.
        JSONObject fields = new JSONObject();
        Iterator<String> keys = receipt.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!"provider".equals(key)) {
                fields.put(key, receipt.get(key));
            }
        }
        // The fields each provider needs are checked before queueing, so such receipts end as
        // INVALID at once instead of being retried.
        if ("app_store".equals(provider) && fields.optString("signed_transaction").isEmpty()) {
            throw new JSONException("an App Store receipt with no signed transaction (StoreKit 1?)");
        }
        if ("google_play".equals(provider)
                && (fields.optString("product_id").isEmpty()
                        || fields.optString("purchase_token").isEmpty())) {
            throw new JSONException("a Google Play receipt with no product id or purchase token");
        }
        JSONObject context = new JSONObject().put("flow", "validate");
        // config_id is added only when the source returns a non-empty id.
        String configId = configIds.get();
        if (configId != null && !configId.isEmpty()) {
            context.put("config_id", configId);
        }
        if (options != null) {
            String placement = options.optString("placement");
            if (!placement.isEmpty()) {
                context.put("placement", placement);
            }
            String offer = options.optString("offer");
            if (!offer.isEmpty()) {
                context.put("offer", offer);
            }
            JSONObject extra = options.optJSONObject("extra");
            if (extra != null && extra.length() > 0) {
                // Keeps only string values; if none remain, no extra key is written.
                JSONObject stringExtra = new JSONObject();
                Iterator<String> extraKeys = extra.keys();
                while (extraKeys.hasNext()) {
                    String key = extraKeys.next();
                    Object value = extra.opt(key);
                    if (value instanceof String) {
                        stringExtra.put(key, value);
                    } else {
                        // only string values are kept
                        SdkLog.w("billing: validate: extra '" + key + "' is not a string, dropped");
                    }
                }
                if (stringExtra.length() > 0) {
                    context.put("extra", stringExtra);
                }
            }
        }
        // adds the attempt's correlation to the context
        attempt.toContext(context);
        return new JSONObject()
                .put("provider", provider)
                .put("ack", BillingPort.ACK_CLIENT)
                .put("receipt", fields)
                .put("context", context);
    }

    // ----------------------------------------------------------------- persistence

    /** {@code {"calls":[{"id":..,"body":{..}}]}}. */
    private void load() {
        // Callers may already hold the lock; Java monitors are reentrant. After an unreadable
        // read, loaded stays true and the next save() overwrites the file with what is in memory.
        synchronized (lock) {
            if (loaded) {
                return;
            }
            loaded = true;
            JsonFile.Read r = JsonFile.read(file);
            if (r.unreadable) {
                SdkLog.e("billing: " + file + " is unreadable, its calls are lost");
            }
            if (r.object == null) {
                return;
            }
            JSONArray stored = r.object.optJSONArray("calls");
            if (stored == null) {
                return;
            }
            for (int i = 0; i < stored.length(); i++) {
                JSONObject entry = stored.optJSONObject(i);
                String id = entry != null ? entry.optString("id") : "";
                JSONObject body = entry != null ? entry.optJSONObject("body") : null;
                // An entry without a non-empty id or an object body is skipped. A repeated id
                // keeps the later entry.
                if (id.isEmpty() || body == null) {
                    SdkLog.e("billing: a stored validation is unreadable, dropped");
                    continue;
                }
                // Loaded calls have no callback and no attempt; attemptOf() rebuilds the attempt.
                calls.put(id, new Call(id, body));
            }
        }
    }

    /** Under {@code lock}. */
    private void save() {
        // Rewrites the whole file from the map each time. A write failure is only logged; the
        // in-memory queue keeps working.
        try {
            JSONArray stored = new JSONArray();
            for (Call call : calls.values()) {
                stored.put(new JSONObject().put("id", call.id).put("body", call.body));
            }
            JsonFile.write(new JSONObject().put("calls", stored), file);
        } catch (IOException | JSONException e) {
            SdkLog.e("billing: cannot write " + file + ": " + e);
        }
    }
}

package tech.galdelin.sdk.billing;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import tech.galdelin.sdk.core.BillingPort;
import tech.galdelin.sdk.core.PurchaseAttempt;
import tech.galdelin.sdk.core.PurchaseAttempts;
import tech.galdelin.sdk.core.SdkLog;
import tech.galdelin.sdk.core.StoreProduct;
import tech.galdelin.sdk.core.StoreTransaction;
import tech.galdelin.sdk.core.UserIdCallback;

/**
 * The SKU purchase flow: purchase(sku), validation of the store's receipt, delivery of the
 * Purchase Event to the game's handler, and the recovery of unfinished purchases.
 *
 * <p>A transaction is finished in the store only after the game's handler has called
 * {@code done}; until then it stays held and is delivered again to the next handler.
 */
final class SkuPurchases {

    /** The longest wait before the caller hears something after the store completed a purchase. */
    static final long ANSWER_TIMEOUT_MS = 30_000L;

    /** Source of the current time. */
    interface Clock {
        long now();
    }

    /** Source of the current billing section. */
    interface SkuSource {
        BillingSkus get();
    }

    SkuPurchases(Store store, String storeName, Validator validator, Executor io, ValidationQueue.Scheduler scheduler,
            Executor callbacks, ValidationQueue.UserIdSource userIds, ValidationQueue.ConfigIdSource configIds,
            SkuSource skus, PurchaseAttempt.Env attemptEnv, Clock clock, PurchaseRecords records) {
        this.store = store;
        this.storeName = storeName;
        this.validator = validator;
        this.io = io;
        this.scheduler = scheduler;
        this.callbacks = callbacks;
        this.userIds = userIds;
        this.configIds = configIds;
        this.skus = skus;
        this.attemptEnv = attemptEnv;
        this.clock = clock;
        this.records = records;
    }

    /** Register the game's purchase handler. */
    void setHandler(Handler handler) {
        synchronized (lock) {
            this.handler = handler;
        }
        if (handler == null) {
            return;
        }
        // Deliver every held purchase to the new handler.
        for (PurchaseRecords.Held held : records.held()) {
            deliver(held, Once.none());
        }
    }

    /**
     * Buy a SKU: {@code placement} and {@code offer} record where the purchase started,
     * {@code extra} carries string pairs for the validation context.
     */
    void purchase(final Activity activity, final String skuId, final JSONObject parameters,
            final BillingPort.Callback<Result> callback) {
        final JSONObject gameContext = gameContext(parameters);
        final PurchaseAttempt attempt = attempt(attemptEnv, gameContext, skuId)
                .provider(store != null ? store.provider() : null);
        // One completion per purchase(); answering it frees the purchase lock.
        final Once once = new Once(callback, callbacks, new Runnable() {
            public void run() {
                synchronized (lock) {
                    purchasing = false;
                }
            }
        });
        // A null SKU or a missing listing for this store's name is reported below, after the
        // attempt has recorded the product id where one exists.
        BillingSkus.Sku resolved = skus.get().get(skuId);
        final BillingSkus.Listing listing = resolved != null ? resolved.listings.get(storeName) : null;
        if (listing != null) {
            attempt.product(listing.productId, null);
        }
        // These early failures answer through once, whose end action clears purchasing, so it runs
        // before the purchase lock is taken.
        if (store == null) {
            SdkLog.e("billing: purchase of " + skuId + ": no store");
            startFailed(attempt, "store_unavailable", "no store");
            fail(once, "unavailable");
            return;
        }
        if (resolved == null || resolved.retired || listing == null) {
            String message = "SKU " + skuId + (resolved == null ? " is not in the billing section"
                    : resolved.retired ? " is retired" : " has no " + storeName + " listing");
            SdkLog.e("billing: purchase: " + message);
            startFailed(attempt, "no_sku", message);
            fail(once, "unavailable");
            return;
        }
        // The busy check and the flag are set under one lock, so two concurrent calls cannot both
        // pass.
        synchronized (lock) {
            if (purchasing) {
                // The second caller is answered here; its completion does not free the lock.
                SdkLog.w("billing: purchase of " + skuId + ": another purchase is running");
                startFailed(attempt, "busy", "another purchase is running");
                new Once(callback, callbacks, null).offer(Result.failed("busy"));
                return;
            }
            purchasing = true;
        }
        // The store purchase needs the user id for its player token.
        userIds.whenKnown(new UserIdCallback() {
            public void onUserId(String userId) {
                open(activity, resolved, listing, gameContext, attempt, userId, once);
            }
        });
    }

    /** A new purchase attempt carrying the placement and offer of the game context. */
    static PurchaseAttempt attempt(PurchaseAttempt.Env env, JSONObject gameContext, String skuId) {
        // optString gives an empty string for a missing key, so placement and offer are never null
        // here.
        String placement = gameContext != null ? gameContext.optString("placement") : "";
        String offer = gameContext != null ? gameContext.optString("offer") : "";
        return PurchaseAttempt.create(env, "purchase", PurchaseAttempts.view(placement))
                .placement(placement, offer)
                .product(null, skuId);
    }

    /** Answers one completion at most once; the first offer wins. */
    private static final class Once {

        private BillingPort.Callback<Result> target;
        private final Executor executor;
        private final Runnable onEnd;
        private boolean called;

        Once(BillingPort.Callback<Result> target, Executor executor, Runnable onEnd) {
            this.target = target;
            this.executor = executor;
            this.onEnd = onEnd;
        }

        /** A recovered purchase has no waiting completion. */
        static Once none() {
            Once once = new Once(null, null, null);
            once.called = true;
            return once;
        }

        /** Whether this completion has not been answered yet. */
        synchronized boolean isLive() {
            return !called;
        }

        /** Offer the result unless someone already won; returns whether we won. */
        boolean offer(final Result result) {
            BillingPort.Callback<Result> t;
            // Clearing target under the monitor means a racing offer cannot pick up the same
            // callback.
            synchronized (this) {
                if (called) {
                    return false;
                }
                called = true;
                t = target;
                target = null; // never call twice
            }
            if (onEnd != null) {
                onEnd.run(); // frees the purchase lock before the game sees the result
            }
            // A null target means only the end action is owed, as for a busy answer with no
            // callback.
            if (t == null) {
                return true;
            }
            executor.execute(new Runnable() {
                public void run() {
                    try {
                        t.done(result);
                    } catch (RuntimeException e) {
                        SdkLog.e("billing: the purchase completion failed: " + e);
                    }
                }
            });
            return true;
        }
    }

    /** Answer the caller with a failure. */
    private static void fail(Once once, String why) {
        once.offer(Result.failed(why));
    }

    /** Record an attempt that failed before the store was reached. */
    static void startFailed(PurchaseAttempt attempt, String reason, String detail) {
        attempt.start();
        attempt.failed("start", reason, detail);
    }

    /** Everything from the store on. {@code once} answers the caller exactly once. */
    private void open(final Activity activity, final BillingSkus.Sku sku, final BillingSkus.Listing listing,
            final JSONObject gameContext, final PurchaseAttempt attempt, String userId, final Once once) {
        // The pending record is written before the store is reached. A transaction that later
        // shows up without a running purchase can then be recovered with its SKU and context.
        if (!records.addPending(sku.id, listing.productId, attempt.toContext(PurchaseAttempt.withoutIds(gameContext)),
                clock.now())) {
            // No purchase without a pending record.
            startFailed(attempt, "busy", "the pending record could not be written");
            fail(once, "unavailable");
            return;
        }
        final String token = PlayerToken.of(userId);
        // This catch covers a throw from products itself, before start was called, so it calls
        // start here. The inner catch runs after start and does not.
        try {
            // The product only provides the price; a missing one does not stop the purchase.
            store.products(Collections.singletonList(listing.productId),
                    new BillingPort.Callback<Map<String, StoreProduct>>() {
                        // A null map or a missing entry leaves the price null; the purchase still
                        // goes ahead.
                        public void done(Map<String, StoreProduct> products) {
                            StoreProduct price = products != null ? products.get(listing.productId) : null;
                            attempt.price(price);
                            attempt.start();
                            try {
                                store.purchase(activity, listing.productId, listing.purchaseOptionId, token,
                                        new BillingPort.Callback<BillingPort.PurchaseResult>() {
                                            public void done(BillingPort.PurchaseResult result) {
                                                purchased(result, sku, listing, gameContext, attempt, price, once);
                                            }
                                        });
                            } catch (RuntimeException e) {
                                // The purchase could not be started: drop its pending record.
                                SdkLog.e("billing: purchase of " + sku.id + ": the store failed: " + e);
                                records.dropPending(listing.productId);
                                attempt.failed("store", "store_error", e.toString());
                                fail(once, "storeUnavailable");
                            }
                        }
                    });
        } catch (RuntimeException e) {
            SdkLog.e("billing: purchase of " + sku.id + ": the store failed: " + e);
            records.dropPending(listing.productId);
            attempt.start();
            attempt.failed("store", "store_error", e.toString());
            fail(once, "storeUnavailable");
        }
    }

    /** The store answered the purchase; a completed one goes on to validation. */
    private void purchased(BillingPort.PurchaseResult result, final BillingSkus.Sku sku,
            BillingSkus.Listing listing, JSONObject gameContext, PurchaseAttempt attempt, StoreProduct price,
            Once once) {
        // A null result is treated as a store failure, so the caller is still answered.
        if (result == null) {
            result = BillingPort.PurchaseResult.failed("no answer");
        }
        switch (result.kind) {
            case CANCELLED:
                records.dropPending(listing.productId);
                attempt.failed("store", "cancelled", null);
                once.offer(Result.of(Result.CANCELLED));
                return;
            // The pending record is kept for a pending payment, so the transaction can be
            // recovered when the store later reports it.
            case PENDING:
                attempt.pending("store");
                once.offer(Result.of(Result.PENDING));
                return;
            case FAILED:
                SdkLog.e("billing: purchase of " + sku.id + ": the store failed: " + result.message);
                records.dropPending(listing.productId);
                attempt.failed("store", result.reason, result.message);
                once.offer(Result.failed("storeUnavailable"));
                return;
            default:
                break;
        }
        final StoreTransaction transaction = result.transaction;
        // Claiming the key before validation makes owned and recover see RUNNING while this flow
        // owns it.
        synchronized (lock) {
            busy.add(PurchaseRecords.key(transaction));
        }
        attempt.storeCompleted(transaction, price);
        // The caller hears something within ANSWER_TIMEOUT_MS from this moment.
        final Job job = new Job(transaction, sku, request(transaction, sku.id, gameContext, attempt),
                gameContext, attempt, once);
        // If validation or the handler is still running after 30 s, the caller gets a failure with
        // a pending reason. The flow itself goes on, and the end action frees the purchase lock. A
        // later delivery then finds no live waiter and marks the purchase as recovered.
        scheduler.after(ANSWER_TIMEOUT_MS, new Runnable() {
            public void run() {
                // validated is read twice and may change in between; the reason and the log line
                // can disagree in that window.
                boolean isValidated = job.validated;
                if (job.once.offer(Result.failed(isValidated ? "handlerPending" : "validationPending"))) {
                    job.attempt.pending(isValidated ? "grant" : "validation");
                    SdkLog.w("billing: purchase of " + job.sku.id + ": no "
                            + (job.validated ? "answer from the purchase handler" : "validation")
                            + " within 30 s");
                }
            }
        });
        validate(job);
    }

    /**
     * Whether a transaction is already owned: it is being validated or delivered, it is held,
     * or it was answered before and only still needs its store finish.
     */
    Owned owned(StoreTransaction transaction) {
        String key = PurchaseRecords.key(transaction);
        synchronized (lock) {
            if (busy.contains(key) || delivering.contains(key)) {
                return Owned.RUNNING;
            }
        }
        if (records.isHeld(key)) {
            return Owned.RUNNING;
        }
        Boolean consume = records.answeredConsumable(key);
        if (consume == null) {
            return Owned.NONE;
        }
        // Answered before: only the store finish is left.
        SdkLog.i("billing: " + key + " was answered before, finishing it");
        finish(transaction, consume);
        return Owned.ANSWERED;
    }

    enum Owned { ANSWERED, RUNNING, NONE }

    /**
     * Validate and deliver a transaction the store reports without a running purchase.
     *
     * @param sku null for a SKU the billing section does not know; the SKU id then comes from
     *            the pending record
     */
    void recover(final StoreTransaction transaction, BillingSkus.Sku sku) {
        // The check and the claim on busy are under one lock, so a running purchase and a recovery
        // never validate the same key together.
        String key = PurchaseRecords.key(transaction);
        synchronized (lock) {
            if (busy.contains(key) || delivering.contains(key)) {
                return; // that flow finishes it
            }
            busy.add(key);
        }
        // The busy claim is released again, because a held purchase belongs to delivery, not to
        // validation.
        if (records.isHeld(key)) {
            synchronized (lock) {
                busy.remove(key);
            }
            return; // already validated; delivery owns it
        }
        // The pending record carries the SKU and the context of the attempt.
        JSONObject pending = records.pendingFor(transaction.productId);
        JSONObject journal = pending != null ? pending.optJSONObject("context") : null;
        JSONObject gameContext = PurchaseAttempt.withoutIds(journal);
        // The pending record's SKU wins over the one passed in; with neither, the SKU is empty
        // until the validator's answer supplies it.
        String skuId = pending != null ? pending.optString("sku") : sku != null ? sku.id : "";
        BillingSkus.Sku knownSku = sku != null ? sku : this.skus.get().get(skuId);
        PurchaseAttempt attempt = PurchaseAttempt.fromContext(attemptEnv, "purchase", journal, true)
                .provider(transaction.provider)
                .product(transaction.productId, skuId);
        SdkLog.i("billing: recovering " + key);
        validate(new Job(transaction, knownSku,
                request(transaction, skuId, gameContext, attempt), gameContext, attempt, Once.none()));
    }

    /** Drops old purchase records. */
    void prune() {
        records.prune(clock.now());
    }

    // ----- validation -----------------------------------------------------------------

    private void validate(final Job job) {
        // Each retry waits for the user id again, then posts from the IO executor. The scheduler
        // thread never does network work.
        userIds.whenKnown(new UserIdCallback() {
            public void onUserId(String userId) {
                io.execute(new Runnable() {
                    public void run() {
                        String url = validator.url();
                        String clientKey = validator.clientKey();
                        Validator.Answer answer;
                        try {
                            // A missing URL or client key is treated like no answer, so the job
                            // retries instead of failing.
                            if (url == null || clientKey == null || clientKey.isEmpty()) {
                                SdkLog.e("billing: purchase: no Validator URL or client key, retrying later");
                                answer = null;
                            } else {
                                // The stored request is copied before user_id is added, so
                                // job.request stays unchanged across retries.
                                JSONObject body = new JSONObject(job.request.toString()).put("user_id", userId);
                                answer = validator.post(url, body.toString());
                            }
                        } catch (JSONException | RuntimeException e) {
                            SdkLog.e("billing: purchase: " + e + ", retrying later");
                            answer = null;
                        }
                        answered(job, answer);
                    }
                });
            }
        });
    }

    /** Valid: hold and deliver. Anything else settles the pending record; no answer retries. */
    private void answered(final Job job, Validator.Answer answer) {
        StoreTransaction transaction = job.transaction;
        String key = PurchaseRecords.key(transaction);
        if (answer == null || answer.kind == Validator.Answer.Kind.RETRY) {
            // No usable answer: retry with exponential backoff, capped at 60 s.
            job.failures++;
            // The delay doubles from 2 s and is capped at 60 s: failures 1 to 5 give 2, 4, 8, 16
            // and 32 s, and 6 on give 60 s. Capping the shift at 10 keeps the long shift from
            // wrapping for large failure counts.
            long delay = Math.min(ValidationQueue.MAX_RETRY_MS,
                    ValidationQueue.FIRST_RETRY_MS << Math.min(job.failures - 1, 10));
            scheduler.after(delay, new Runnable() {
                public void run() {
                    validate(job);
                }
            });
            return;
        }
        // A bad request counts as a refusal; otherwise a missing status field gives an empty
        // string and ends as invalid.
        String status = answer.kind == Validator.Answer.Kind.BAD_REQUEST
                ? "invalid" : answer.body.optString("status");
        if (job.attempt.sku() == null && answer.body != null) {
            // A recovery learns the SKU from the answer.
            job.attempt.product(null, answer.body.optString("sku"));
        }
        if ("valid".equals(status)) {
            PurchaseRecords.Held held;
            try {
                JSONObject purchase = new JSONObject()
                        .put("sku", answer.body.optString("sku", job.sku != null ? job.sku.id : ""))
                        .put("product_id", answer.body.optString("product_id", transaction.productId))
                        .put("purchase_id", answer.body.optString("purchase_id"))
                        .put("transaction_id", transaction.transactionId)
                        .put("test", answer.body.optBoolean("test", false))
                        .put("context", job.gameContext);
                // The SKU record decides; the server's consume flag is the fallback for unknown SKUs.
                boolean consume = job.sku != null ? job.sku.consumable : answer.body.optBoolean("consume", false);
                held = new PurchaseRecords.Held(purchase, transaction, consume, consume,
                        job.attempt.toContext(new JSONObject()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            job.validated = true;
            // The purchase is held before busy is released, so owned and recover never find the
            // key in neither state.
            records.hold(held);
            synchronized (lock) {
                attempts.put(key, job.attempt);
                busy.remove(key);
            }
            // The purchase is already held; delivery either reaches the handler now or waits for
            // setHandler.
            deliver(held, job.once);
            return;
        }
        synchronized (lock) {
            busy.remove(key);
        }
        // A payment not through yet is not a refusal: finish nothing, grant nothing.
        if ("pending".equals(status)) {
            job.attempt.pending("store");
            job.once.offer(Result.of(Result.PENDING));
            return;
        }
        SdkLog.e("billing: " + key + ": " + status + ", no purchase");
        validationFailed(job.attempt, status);
        // The pending record is dropped only on a refusal; pending and retry keep it for recovery.
        records.dropPending(transaction.productId);
        // Refused transactions are finished in the store, except on Google Play.
        if (!"google_play".equals(transaction.provider)) {
            finish(transaction, false);
        }
        job.once.offer(Result.failed("invalid"));
    }

    /** Fails the attempt with the refusal status, or as invalid with the status as detail. */
    static void validationFailed(PurchaseAttempt attempt, String status) {
        // Only these three statuses are reported as their own reason; any other status, including
        // an empty one, becomes invalid with the status as detail.
        if ("invalid".equals(status) || "already_used".equals(status) || "checkout_used".equals(status)) {
            attempt.failed("validation", status, null);
        } else {
            attempt.failed("validation", "invalid", status);
        }
    }

    /**
     * The attempt behind a held purchase; if none is known, it is rebuilt from the stored
     * attempt context.
     */
    private PurchaseAttempt attemptOf(PurchaseRecords.Held held) {
        PurchaseAttempt attempt = attempts.get(held.key);
        if (attempt == null) {
            attempt = PurchaseAttempt.fromContext(attemptEnv, "purchase", held.attempt, true)
                    .provider(held.transaction.provider)
                    .product(held.transaction.productId, held.purchase.optString("sku"));
            attempts.put(held.key, attempt);
        }
        return attempt;
    }

    // ----- the Purchase Event ---------------------------------------------------------

    /**
     * Deliver a held purchase to the current handler; it is finished once the handler has
     * called {@code done}. Without a handler it stays held until {@link #setHandler} is called.
     */
    private void deliver(final PurchaseRecords.Held held, final Once once) {
        final Handler h;
        final JSONObject purchase;
        boolean hasLiveWaiter;
        synchronized (lock) {
            // The waiter is added before the delivering check, so a completion arriving during a
            // running delivery still gets the handler's result.
            addWaiter(held.key, once);
            if (delivering.contains(held.key)) {
                return; // the running delivery serves every waiter when the handler answers
            }
            h = handler;
            PurchaseAttempt attempt = attemptOf(held);
            // Without a handler the waiter stays queued and is released by a later done.
            if (h == null) {
                SdkLog.i("billing: no purchase handler yet, " + held.key + " is held");
                attempt.pending("grant");
                return;
            }
            // A Held passed in from an old records.held() snapshot may already be answered; the
            // isHeld check stops a second Purchase Event.
            if (!records.isHeld(held.key)) {
                // Already answered; nothing left to deliver.
                return;
            }
            delivering.add(held.key);
            hasLiveWaiter = hasLiveWaiter(held.key);
            try {
                // With a live waiter this is the purchase itself, otherwise a recovered one.
                purchase = new JSONObject(held.purchase.toString())
                        .put("source", hasLiveWaiter ? "purchase" : "recovered");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        // The handler runs on the callback executor.
        try {
            callbacks.execute(new Runnable() {
                public void run() {
                    callHandler(h, held, purchase);
                }
            });
        } catch (RuntimeException e) {
            // The purchase stays held and is delivered again later.
            SdkLog.e("billing: cannot reach the purchase handler: " + e);
            // If the executor rejects the task, delivering is cleared so the next deliver or
            // setHandler can try again; the waiter stays queued.
            synchronized (lock) {
                delivering.remove(held.key);
            }
        }
    }

    /**
     * Calls the game's handler: a second {@code done} is ignored, and an exception before
     * {@code done} keeps the purchase held.
     */
    private void callHandler(final Handler handler, final PurchaseRecords.Held held, JSONObject purchase) {
        // One flag covers both done and an exception. A handler that throws and later calls done
        // has that done ignored, and the purchase stays held.
        final AtomicBoolean answeredOnce = new AtomicBoolean();
        try {
            handler.onPurchase(purchase, new Runnable() {
                public void run() {
                    if (!answeredOnce.compareAndSet(false, true)) {
                        SdkLog.e("billing: the purchase handler called done for " + held.key + " more than once");
                        return;
                    }
                    done(held);
                }
            });
        } catch (RuntimeException e) {
            // compareAndSet tells whether done was already called; if it was, the purchase is
            // settled and only logged.
            if (answeredOnce.compareAndSet(false, true)) {
                // A throwing handler counts as a missing done: keep the purchase.
                SdkLog.e("billing: the purchase handler threw on " + held.key + ", the purchase stays held: " + e);
                PurchaseAttempt attempt;
                synchronized (lock) {
                    delivering.remove(held.key); // the next handler gets it again
                    attempt = attemptOf(held);
                }
                attempt.pending("grant");
            } else {
                SdkLog.e("billing: the purchase handler threw after done for " + held.key + ": " + e);
            }
        }
    }

    /** The handler called done: settle the records, finish in the store, release the waiters. */
    private void done(PurchaseRecords.Held held) {
        PurchaseAttempt attempt;
        synchronized (lock) {
            attempt = attemptOf(held);
        }
        attempt.granted();
        // The answer is written before the store finish. If the finish fails or never runs, owned
        // later sees the answered record and finishes again.
        records.answer(held, clock.now());
        finish(held.transaction, held.consume);
        attempt.finished(PurchaseAttempt.finishAction(held.transaction.provider, held.consume));
        List<Once> released;
        synchronized (lock) {
            delivering.remove(held.key);
            attempts.remove(held.key);
            released = waiters.remove(held.key);
        }
        // No list means no completion was waiting, as in a recovery or after the timeout answered.
        if (released == null) {
            return;
        }
        for (Once once : released) {
            once.offer(Result.of(Result.PURCHASED));
        }
    }

    /**
     * Callers hold lock.
     */
    private void addWaiter(String key, Once once) {
        if (!once.isLive()) {
            return; // an answered or recovered completion does not wait
        }
        List<Once> list = waiters.get(key);
        if (list == null) {
            waiters.put(key, list = new ArrayList<Once>());
        }
        list.add(once);
    }

    /**
     * Callers hold lock. The loop stops at the first live completion, so only answered ones ahead
     * of it are removed.
     */
    private boolean hasLiveWaiter(String key) {
        List<Once> list = waiters.get(key);
        if (list == null) {
            return false;
        }
        Iterator<Once> iterator = list.iterator();
        while (iterator.hasNext()) {
            // Answered completions are pruned on the way.
            if (iterator.next().isLive()) {
                return true;
            }
            iterator.remove();
        }
        return false;
    }

    /**
     * A failed finish is only logged; the transaction stays unfinished in the store and comes back
     * through owned.
     */
    private void finish(StoreTransaction transaction, boolean consume) {
        try {
            store.finish(transaction, consume);
        } catch (RuntimeException e) {
            SdkLog.e("billing: finish of " + PurchaseRecords.key(transaction) + " failed: " + e);
        }
    }

    // ----- plumbing -------------------------------------------------------------------

    /** The validation request: provider, receipt and a context. */
    private JSONObject request(StoreTransaction transaction, String skuId, JSONObject gameContext,
            PurchaseAttempt attempt) {
        // The context holds flow, sku and config_id, then the game context keys and the attempt.
        try {
            JSONObject context = new JSONObject()
                    .put("flow", "purchase")
                    .put("sku", skuId != null ? skuId : "");
            String configId = configIds.get();
            if (configId != null && !configId.isEmpty()) {
                context.put("config_id", configId);
            }
            if (gameContext != null) {
                Iterator<String> keys = gameContext.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    context.put(key, gameContext.get(key));
                }
            }
            // The attempt writes its own keys last and can replace game keys of the same name.
            attempt.toContext(context);
            return new JSONObject().put("provider", transaction.provider).put("ack", BillingPort.ACK_CLIENT)
                    .put("receipt", transaction.receipt).put("context", context);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads placement, offer and extra out of the purchase parameters; extra entries that are
     * not strings are skipped with a warning.
     */
    static JSONObject gameContext(JSONObject parameters) {
        JSONObject c = new JSONObject();
        if (parameters == null) {
            return c;
        }
        // Empty placement or offer values are left out rather than stored as empty strings.
        try {
            String placement = parameters.optString("placement");
            if (!placement.isEmpty()) {
                c.put("placement", placement);
            }
            String offer = parameters.optString("offer");
            if (!offer.isEmpty()) {
                c.put("offer", offer);
            }
            JSONObject extra = parameters.optJSONObject("extra");
            if (extra != null) {
                JSONObject filtered = new JSONObject();
                Iterator<String> keys = extra.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = extra.opt(key);
                    if (value instanceof String) {
                        filtered.put(key, value);
                    } else {
                        SdkLog.w("billing: purchase: extra '" + key + "' is not a string, dropped");
                    }
                }
                // An extra object whose entries are all dropped is left out entirely.
                if (filtered.length() > 0) {
                    c.put("extra", filtered);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return c;
    }

    private final Store store;
    private final Validator validator;
    private final PurchaseRecords records;
    private final Executor io;
    private final ValidationQueue.Scheduler scheduler;
    private final Executor callbacks;
    private final ValidationQueue.UserIdSource userIds;
    private final ValidationQueue.ConfigIdSource configIds;
    private final SkuSource skus;
    private final String storeName;
    private final PurchaseAttempt.Env attemptEnv;
    private final Clock clock;
    /**
     * Guards busy, delivering, waiters, attempts, handler and purchasing.
     */
    private final Object lock = new Object();
    /** Keys of transactions in validation. */
    private final Set<String> busy = new HashSet<String>();
    /** Keys whose Purchase Event is with the game's handler. */
    private final Set<String> delivering = new HashSet<String>();
    /** Live completions on a held purchase; they all learn the same result when the handler answers. */
    private final Map<String, List<Once>> waiters = new HashMap<String, List<Once>>();
    /** One attempt per held purchase, from validation until the handler's answer. */
    private final Map<String, PurchaseAttempt> attempts = new HashMap<String, PurchaseAttempt>();
    private Handler handler;

    /** Set while a purchase runs; cleared when its completion is answered. */
    private boolean purchasing;

    /** The result of a purchase as the caller hears it. */
    static final class Result {

        /** The Purchase Event reached the game and the transaction is finished. */
        static final String PURCHASED = "purchased";
        /** The player cancelled in the store. */
        static final String CANCELLED = "cancelled";
        /** The store holds the payment without refusing it. */
        static final String PENDING = "pending";

        private Result(String kind, String reason) {
            this.kind = kind;
            this.reason = reason;
        }

        static Result of(String kind) {
            return new Result(kind, "");
        }

        static Result failed(String reason) {
            return new Result(FAILED, reason);
        }

        /** One of the constants above. */
        final String kind;
        /** Set on failures, empty otherwise. */
        final String reason;

        /** The value as {@code {kind, reason}}. */
        JSONObject json() {
            try {
                return new JSONObject().put("kind", kind).put("reason", reason);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String toString() {
            // failed("busy") prints as failed/busy; of(PURCHASED) prints as purchased.
            return reason.isEmpty() ? kind : kind + "/" + reason;
        }

        static final String FAILED = "failed";
    }

    /** The game's end of the Purchase Event: call {@code done} once, after granting. */
    interface Handler {

        void onPurchase(JSONObject purchase, Runnable done);
    }

    /** Everything needed to validate and deliver one transaction. */
    private static final class Job {

        final StoreTransaction transaction;
        final BillingSkus.Sku sku;
        final JSONObject request;
        final JSONObject gameContext;
        final PurchaseAttempt attempt;
        final Once once;
        /**
         * Only touched from the IO executor on the answer path, so it is not volatile.
         */
        int failures;
        // Written on the IO thread, read from the scheduler.
        volatile boolean validated;

        Job(StoreTransaction transaction, BillingSkus.Sku sku, JSONObject request, JSONObject gameContext,
                PurchaseAttempt attempt, Once once) {
            this.transaction = transaction;
            this.sku = sku;
            this.request = request;
            this.gameContext = gameContext;
            this.attempt = attempt;
            this.once = once;
        }
    }
}

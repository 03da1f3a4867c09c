/*
 * Reports one purchase attempt as a series of "purchase_*" analytics events that share one attempt
 * id. create draws a new id and records a monotonic start time. of and fromContext rebuild an
 * attempt from saved ids with no start time, so ms_since_start is left out. Builder setters fill
 * in the product, provider, placement and price; each event method then builds its properties
 * through Props, which drops null and empty values, and hands them to the Env sink. toContext
 * stores the ids in a JSON context so a later process can rebuild the attempt, and withoutIds
 * removes them again.
 */
package tech.galdelin.sdk.core;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseAttempt {

    public static final String PURCHASE = "purchase";
    public static final String STOREFRONT = "storefront";
    public static final String VALIDATE = "validate";

    // Start time of an attempt that was not started in this process.
    private static final long NONE = Long.MIN_VALUE;

    public interface Sink {
        void track(String name, JSONObject properties);
    }

    public interface Clock {
        long monotonicMillis();
    }

    public interface Ids {
        String next();
    }

    public static final Clock MONOTONIC = new Clock() {
        public long monotonicMillis() { return System.nanoTime() / 1000000L; }
    };

    public static final Ids UUIDS = new Ids() {
        public String next() { return UUID.randomUUID().toString(); }
    };

    /**
     * Bundles the event sink, clock and id source. DEFAULT sends through Sdk.trackEvent, reads
     * System.nanoTime in milliseconds and draws random UUIDs; other instances can be passed in to
     * replace any of them.
     */
    public static final class Env {
        public static final Env DEFAULT = new Env(
                new Sink() { public void track(String name, JSONObject p) { Sdk.trackEvent(name, p); } },
                PurchaseAttempt.MONOTONIC,
                PurchaseAttempt.UUIDS
        );

        public final Sink sink;

        public final Clock clock;

        public final Ids ids;

        public Env(Sink sink, Clock clock, Ids ids) {
            this.sink = sink;
            this.clock = clock;
            this.ids = ids;
        }
    }

    public final String attemptId;

    public final String viewId;

    public final String flow;

    public final boolean recovered;

    /**
     * Stages already reported by pending(), so each stage emits purchase_pending at most once per
     * instance.
     */
    private final Set<String> pendingSent = new HashSet<String>();
    private final Env env;
    /**
     * Monotonic milliseconds taken at create(), or NONE for a rebuilt attempt.
     */
    private final long startedAt;

    /**
     * Volatile so values set on one thread are seen by events emitted on another.
     */
    private volatile String provider;
    private volatile String productId;
    private volatile String sku;
    private volatile String placement;
    private volatile String offer;
    private volatile Double price;
    private volatile String priceCurrency;
    private boolean started;

    private PurchaseAttempt(Env env, String flow, String attemptId, String viewId, boolean recovered, long startedAt) {
        this.env = env != null ? env : Env.DEFAULT;
        this.flow = flow;
        this.attemptId = attemptId;
        // An empty view id is stored as null, so toContext and the events leave it out.
        this.viewId = empty(viewId) ? null : viewId;
        this.recovered = recovered;
        this.startedAt = startedAt;
    }

    public static PurchaseAttempt create(Env env, String flow, String viewId) {
        Env e = env != null ? env : Env.DEFAULT;
        return new PurchaseAttempt(e, flow, e.ids.next(), viewId, false, e.clock.monotonicMillis());
    }

    public static PurchaseAttempt of(Env env, String flow, String attemptId, String viewId, boolean recovered) {
        Env e = env != null ? env : Env.DEFAULT;
        // A null or empty saved id gets a fresh one, so the events still share an id, though not
        // the one from any earlier process.
        String id = empty(attemptId) ? e.ids.next() : attemptId;
        return new PurchaseAttempt(e, flow, id, viewId, recovered, NONE);
    }

    public static PurchaseAttempt fromContext(Env env, String flow, JSONObject context, boolean recovered) {
        return of(env, flow, string(context, "attempt_id"), string(context, "view_id"), recovered);
    }

    public PurchaseAttempt provider(String p) { this.provider = p; return this; }

    public PurchaseAttempt product(String id, String skuValue) {
        // Null or empty arguments keep the earlier values rather than clearing them.
        if (!empty(id)) this.productId = id;
        if (!empty(skuValue)) this.sku = skuValue;
        return this;
    }

    public PurchaseAttempt placement(String placement, String offer) {
        this.placement = placement;
        this.offer = offer;
        return this;
    }

    public PurchaseAttempt price(StoreProduct product) {
        // A null product keeps the price already set; an amount of 0.0 is stored but left out of
        // events by money().
        if (product != null) {
            this.price = product.amount;
            this.priceCurrency = product.currency;
        }
        return this;
    }

    public String productId() { return productId; }

    public String sku() { return sku; }

    public String provider() { return provider; }

    public void start() {
        // The flag is set under the lock, so only the first caller emits purchase_start, even when
        // two threads call at once.
        synchronized (this) {
            if (started) return;
            started = true;
        }
        emit("purchase_start", base()
                .put("price", money(price))
                .put("price_currency", priceCurrency)
                .put("placement", placement)
                .put("view_id", viewId)
                .put("offer", offer));
    }

    public void checkoutCreated(String checkoutId) {
        emit("purchase_checkout_created", outcome().put("checkout_id", checkoutId));
    }

    public void storeCompleted(StoreTransaction tx, StoreProduct product) {
        price(product);
        if (tx != null) {
            // The transaction fills in the product id and provider only while they are unset, so
            // values given earlier win.
            if (empty(productId)) productId = tx.productId;
            if (empty(provider)) provider = tx.provider;
        }
        emit("purchase_store_completed", outcome()
                .put("transaction_id", tx != null ? tx.transactionId : null)
                .put("price", money(price))
                .put("price_currency", priceCurrency)
                .put("ms_since_start", sinceStart())
                .put("recovered", flag()));
    }

    public boolean pending(String stage) {
        synchronized (this) {
            // Returns false for a stage already reported: the first pending("validate") emits and
            // returns true, and a second returns false without emitting.
            if (!pendingSent.add(stage)) return false;
        }
        emit("purchase_pending", outcome()
                .put("stage", stage)
                .put("ms_since_start", sinceStart()));
        return true;
    }

    public void granted() {
        emit("purchase_granted", outcome()
                .put("ms_since_start", sinceStart())
                .put("recovered", flag()));
    }

    public void finished(String action) {
        emit("purchase_finished", outcome()
                .put("action", action)
                .put("ms_since_start", sinceStart()));
    }

    public void failed(String stage, String reason, String error) {
        emit("purchase_failed", outcome()
                .put("stage", stage)
                .put("reason", reason)
                .put("error", error)
                .put("ms_since_start", sinceStart())
                .put("recovered", flag()));
    }

    /**
     * Only "google_play" tells the two apart: a consumable gives "consume" and other products
     * "acknowledge"; any other provider, null included, gives "finish".
     */
    public static String finishAction(String provider, boolean consumable) {
        if ("google_play".equals(provider)) {
            return consumable ? "consume" : "acknowledge";
        }
        return "finish";
    }

    public JSONObject toContext(JSONObject context) {
        // A null context is returned as null rather than replaced by a new object.
        if (context == null) return null;
        try {
            context.put("attempt_id", attemptId);
            if (viewId != null) context.put("view_id", viewId);
        } catch (JSONException e) {
            SdkLog.e("purchase attempt: ids not kept: " + e);
        }
        return context;
    }

    public static JSONObject withoutIds(JSONObject context) {
        JSONObject out;
        try {
            // Copied through its JSON text, so the caller's object keeps its ids; unreadable text
            // gives an empty object.
            out = context != null ? new JSONObject(context.toString()) : new JSONObject();
        } catch (JSONException e) {
            out = new JSONObject();
        }
        out.remove("attempt_id");
        out.remove("view_id");
        return out;
    }

    private Props base() {
        return new Props()
                .put("attempt_id", attemptId)
                .put("flow", flow)
                .put("provider", provider)
                .put("product_id", productId)
                .put("sku", sku);
    }

    /**
     * Same properties as base(); every event after purchase_start starts from it.
     */
    private Props outcome() {
        return base();
    }

    /**
     * True only for a recovered attempt; otherwise null, so Props leaves "recovered" out rather
     * than sending false.
     */
    private Boolean flag() {
        return recovered ? Boolean.TRUE : null;
    }

    /**
     * Elapsed time since create: startedAt 1000 and now 1250 give 250. A clock that went back
     * gives 0, and a throwing clock or a rebuilt attempt gives null, which drops the property.
     */
    private Long sinceStart() {
        if (startedAt == NONE) return null;
        try {
            return Math.max(0L, env.clock.monotonicMillis() - startedAt);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Double money(Double amount) {
        // NaN, infinite and zero amounts become null, so no price is sent; 4.99 passes unchanged.
        return (amount == null || amount.isNaN() || amount.isInfinite() || amount == 0.0d) ? null : amount;
    }

    private void emit(String name, Props props) {
        try {
            // Sink errors are logged and dropped, so a failing sink never throws out of the event
            // methods.
            env.sink.track(name, props.json);
        } catch (RuntimeException e) {
            SdkLog.e("purchase attempt: event '" + name + "' dropped: " + e);
        }
    }

    private static boolean empty(String s) { return s == null || s.isEmpty(); }

    private static String string(JSONObject object, String name) {
        // Gives null when the context is null, the key is missing or JSON null, the value is not a
        // string, or the string is empty.
        if (object == null || object.isNull(name)) return null;
        Object value = object.opt(name);
        if (!(value instanceof String)) return null;
        String s = (String) value;
        return s.isEmpty() ? null : s;
    }

    private static final class Props {
        final JSONObject json = new JSONObject();

        // Null and empty string values are left out.
        Props put(String key, Object value) {
            if (value == null) return this;
            if (value instanceof String && ((String) value).isEmpty()) return this;
            // Values the JSON library rejects are left out as well.
            try { json.put(key, value); } catch (JSONException ignored) {}
            return this;
        }
    }
}

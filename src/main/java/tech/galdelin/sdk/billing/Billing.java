/*
 * Static facade that turns app-supplied JSON text into calls on the shared BillingService's
 * validation queue and SKU-purchase service, and turns their results back into JSON text for the
 * app's callbacks. Each public method catches every Throwable and logs it. When the service is not
 * yet built (a null queue or null purchases), a failure result is still posted through the
 * callbacks executor, so callers always get an answer. The purchase handler is kept in a static
 * field so that BillingService.install can attach it through installHandler once it builds the SKU
 * service.
 */
package tech.galdelin.sdk.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

import tech.galdelin.sdk.core.BillingPort;
import tech.galdelin.sdk.core.PurchaseAttempt;
import tech.galdelin.sdk.core.SdkLog;

/**
 * Public billing entry point: validate purchase receipts against the backend
 * and purchase SKUs ({@link #setPurchaseHandler}/{@link #purchase}). Every
 * operation of this class is self-protecting and never throws.
 */
public final class Billing {

    private Billing() {}

    /** Validate a receipt (a JSON object) with an optional JSON context against the backend. */
    public static void validate(final String receiptJson,
                                final String contextJson,
                                final ValidationCallback callback) {
        try {
            BillingPort.Callback<ValidationQueue.Result> cb =
                    new BillingPort.Callback<ValidationQueue.Result>() {
                        @Override
                        public void done(ValidationQueue.Result result) {
                            if (callback != null) callback.onResult(result.json().toString());
                        }
                    };
            ValidationQueue queue = BillingService.shared().validations();
            if (queue == null) {
                SdkLog.e("billing: validate before Sdk.init: unavailable");
                // deliver posts through the callbacks executor, so the app's callback runs later
                // on that executor rather than inside this call.
                deliver(cb, ValidationQueue.Result.of("unavailable"));
                return;
            }
            JSONObject receipt;
            try {
                // A null receipt becomes the empty string, which JSONObject rejects. Null
                // therefore lands in the "invalid" branch below instead of causing a
                // NullPointerException.
                receipt = new JSONObject(receiptJson == null ? "" : receiptJson);
            } catch (JSONException e) {
                SdkLog.e("billing: validate: the receipt is not a JSON object, taken as invalid");
                deliver(cb, ValidationQueue.Result.of("invalid"));
                return;
            }
            JSONObject context = null;
            // The context is optional: null or empty means no context. Malformed text is logged
            // and dropped, and validation still goes ahead with a null context.
            if (contextJson != null && !contextJson.isEmpty()) {
                try {
                    context = new JSONObject(contextJson);
                } catch (JSONException e) {
                    SdkLog.e("billing: validate: the context is not a JSON object, ignored");
                }
            }
            queue.validate(receipt, context, cb);
        } catch (Throwable t) {
            SdkLog.e("billing: validate failed: " + t);
        }
    }

    /** Set the callback for completed SKU purchases. */
    public static void setPurchaseHandler(final PurchaseHandler handler) {
        try {
            // Stored even when purchases is still null, so installHandler can attach it later.
            // Passing null hands a null adapter to an existing service.
            purchaseHandler = handler;
            SkuPurchases skus = BillingService.shared().purchases();
            if (skus != null) skus.setHandler(adapt(handler));
        } catch (Throwable t) {
            SdkLog.e("billing: setPurchaseHandler failed: " + t);
        }
    }

    /**
     * Start a purchase of a backend SKU. The result is delivered to the
     * callback as JSON text.
     */
    public static void purchase(final Activity activity,
                                final String sku,
                                final String context,
                                final PurchaseCallback callback) {
        try {
            BillingPort.Callback<SkuPurchases.Result> cb =
                    new BillingPort.Callback<SkuPurchases.Result>() {
                        @Override
                        public void done(SkuPurchases.Result result) {
                            if (callback != null) callback.onResult(result.json().toString());
                        }
                    };
            SkuPurchases skus = BillingService.shared().purchases();
            if (skus == null) {
                SdkLog.e("billing: purchase before Sdk.init");
                // Before the service exists, the failed attempt is still recorded through
                // startFailed. It uses the leniently parsed context, where malformed text becomes
                // null. Only then is the "notInitialized" result posted.
                JSONObject gameContext = SkuPurchases.gameContext(parse(context));
                SkuPurchases.startFailed(
                        SkuPurchases.attempt(PurchaseAttempt.Env.DEFAULT, gameContext, sku),
                        "not_initialized", "Sdk.init was not called");
                deliverResult(cb, SkuPurchases.Result.failed("notInitialized"));
                return;
            }
            JSONObject gameContext = null;
            if (context != null && !context.isEmpty()) {
                try {
                    gameContext = new JSONObject(context);
                } catch (JSONException e) {
                    SdkLog.e("billing: purchase: the context is not a JSON object, ignored");
                }
            }
            skus.purchase(activity, sku, gameContext, cb);
        } catch (Throwable t) {
            SdkLog.e("billing: purchase failed: " + t);
        }
    }

    /**
     * Returns null for null, empty or malformed input and never lets a JSONException escape.
     */
    private static JSONObject parse(String json) {
        if (json != null && !json.isEmpty()) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Volatile so that a handler set on one thread is seen by installHandler running on another.
     */
    private static volatile PurchaseHandler purchaseHandler;

    static void installHandler(SkuPurchases skus) {
        PurchaseHandler handler = purchaseHandler;
        if (handler != null) skus.setHandler(adapt(handler));
    }

    /**
     * Bridges the two handler shapes: the purchase JSON becomes text for the app, and the app's
     * done() runs the service's completion Runnable.
     */
    private static SkuPurchases.Handler adapt(final PurchaseHandler handler) {
        if (handler == null) return null;
        return new SkuPurchases.Handler() {
            @Override
            public void onPurchase(JSONObject purchase, final Runnable done) {
                handler.onPurchase(purchase.toString(), new PurchaseDone() {
                    @Override
                    public void done() {
                        done.run();
                    }
                });
            }
        };
    }

    private static volatile Executor callbacks;

    /**
     * Posts through the callbacks executor and logs a RuntimeException thrown by the app's
     * callback instead of propagating it to the executor's thread.
     */
    private static void deliverResult(final BillingPort.Callback<SkuPurchases.Result> cb,
                                      final SkuPurchases.Result result) {
        callbacks().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    cb.done(result);
                } catch (RuntimeException e) {
                    SdkLog.e("billing: the purchase callback failed: " + e);
                }
            }
        });
    }

    /** The executor callbacks run on: the main Looper, lazily. */
    static Executor callbacks() {
        // Lazy creation is unsynchronised, so racing first callers may each build an executor.
        // Both post to the main Looper, so they behave alike, and the last write wins.
        Executor c = callbacks;
        if (c != null) return c;
        final Handler handler = new Handler(Looper.getMainLooper());
        c = new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
        callbacks = c;
        return c;
    }

    /** Replaces the executor callbacks run on. */
    static void useCallbacks(Executor executor) {
        // Passing null makes the next callbacks() call build the main-Looper default again.
        // Components built earlier keep whichever executor they were given.
        callbacks = executor;
    }

    private static void deliver(final BillingPort.Callback<ValidationQueue.Result> cb,
                                final ValidationQueue.Result result) {
        callbacks().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A RuntimeException from the app's validation callback is logged here instead
                    // of reaching the posting Looper.
                    cb.done(result);
                } catch (RuntimeException e) {
                    SdkLog.e("billing: the validate callback failed: " + e);
                }
            }
        });
    }
}

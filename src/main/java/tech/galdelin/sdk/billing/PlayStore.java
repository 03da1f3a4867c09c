/*
 * Wraps the Google Play Billing client behind the Store interface: it loads one-time product
 * prices, runs at most one purchase flow at a time, lists purchases still held by Google Play,
 * forwards purchases that arrive outside a flow to an updates sink, and acknowledges or consumes
 * them. Every client call goes through connected(), which queues callers under the lock while one
 * connection attempt with backoff runs, then drains the queue. A purchase stores its Flow under
 * the lock, and either the purchase listener (updated) or a launch failure completes it through
 * end(). Acknowledgement flags recorded per purchase token let finish skip acknowledging purchases
 * that need none.
 */
package tech.galdelin.sdk.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tech.galdelin.sdk.core.BillingPort.Callback;
import tech.galdelin.sdk.core.BillingPort.PurchaseResult;
import tech.galdelin.sdk.core.SdkLog;
import tech.galdelin.sdk.core.StoreProduct;
import tech.galdelin.sdk.core.StoreTransaction;

final class PlayStore implements Store {
    static final String PROVIDER = "google_play";

    /**
     * With this limit, retry waits 1000, 2000 and 4000 ms after the first three failures, and the
     * fourth failure fails every queued call.
     */
    private static final int CONNECT_ATTEMPTS = 4;

    /**
     * OTHER covers every purchase state that is neither purchased nor pending.
     */
    enum State { PURCHASED, PENDING, OTHER }

    private final BillingClient client;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guards flow, waiting, connecting and attempt; callbacks and client listeners run outside it.
     */
    private final Object lock = new Object();
    /**
     * Calls that arrived while the client was not ready; all of them are run or failed together by
     * drain.
     */
    private final List<Connected> waiting = new ArrayList<>();

    private boolean connecting;
    private int attempt;
    /**
     * The single running purchase, or null; set only by purchase and cleared only by end, both
     * under the lock.
     */
    private Flow flow;
    /**
     * Volatile because updates() may set it from any thread while listener callbacks read it.
     */
    private volatile Callback<StoreTransaction> updates;
    /**
     * Account token to requested purchase option, so a purchase that shows up later without a flow
     * can still carry its option in the receipt; entries are never removed.
     */
    private final Map<String, String> purchaseOptions = new ConcurrentHashMap<>();
    /**
     * Purchase token to its isAcknowledged flag at the last sighting; finish reads it and a
     * successful finish removes it.
     */
    private final Map<String, Boolean> acknowledged = new ConcurrentHashMap<>();

    private PlayStore(Context context) {
        // Exceptions from updated are logged here so they do not escape into the billing client's
        // callback; pending one-time purchases are enabled, so PENDING states can reach updated.
        client = BillingClient.newBuilder(context)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                        try {
                            updated(result, purchases);
                        } catch (RuntimeException e) {
                            SdkLog.e("billing: purchase update failed: " + e);
                        }
                    }
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts().build())
                .build();
    }

    static PlayStore create(Context context) {
        SdkLog.i("billing: purchases go through Google Play");
        return new PlayStore(context);
    }

    static State state(int purchaseState) {
        switch (purchaseState) {
            case Purchase.PurchaseState.PURCHASED:
                return State.PURCHASED;
            case Purchase.PurchaseState.PENDING:
                return State.PENDING;
            default:
                return State.OTHER;
        }
    }

    /**
     * USER_CANCELED maps to a cancellation; any other code becomes a failure, with "already_owned"
     * for ITEM_ALREADY_OWNED and "store_error" otherwise. With a null or empty debug message the
     * reason is just "Play Billing response" and the code, with no colon.
     */
    static PurchaseResult failure(int responseCode, String debugMessage) {
        if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            return PurchaseResult.cancelled();
        }
        String reason = "Play Billing response " + responseCode
                + (debugMessage == null || debugMessage.isEmpty() ? "" : ": " + debugMessage);
        String code = responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
                ? "already_owned" : "store_error";
        return PurchaseResult.failed(reason, code);
    }

    /**
     * Picks the offer to sell. Among the offers of the requested purchase option (all offers when none is requested)
     * the first one without an offer id wins; otherwise the first matching one is used. -1 when nothing matches.
     */
    static int chooseOffer(List<String> purchaseOptionIds, List<String> offerIds, String purchaseOptionId) {
        boolean any = purchaseOptionId == null || purchaseOptionId.isEmpty();
        // Example: options [a, b, b] and offer ids [x, null, y]; requesting b returns 1 (no offer
        // id), requesting a returns 0 as the fallback, and requesting c returns -1.
        int fallback = -1;
        for (int i = 0; i < purchaseOptionIds.size(); i++) {
            if (!any && !purchaseOptionId.equals(purchaseOptionIds.get(i))) continue;
            if (offerIds.get(i) == null) return i;
            if (fallback < 0) fallback = i;
        }
        return fallback;
    }

    /**
     * The purchase token serves both as the transaction id and in the receipt; if a put fails the
     * error is logged and the receipt keeps whatever was already added.
     */
    static StoreTransaction transaction(String token, String productId,
                                        String accountToken, String purchaseOptionId) {
        JSONObject receipt = new JSONObject();
        try {
            receipt.put("product_id", productId);
            if (purchaseOptionId != null && !purchaseOptionId.isEmpty())
                receipt.put("purchase_option_id", purchaseOptionId);
            receipt.put("purchase_token", token);
        } catch (JSONException e) {
            SdkLog.e("billing: cannot build the receipt of " + productId + ": " + e);
        }
        return new StoreTransaction(PROVIDER, token, productId, accountToken, receipt);
    }

    // region products

    @Override
    public void products(List<String> productIds, final Callback<Map<String, StoreProduct>> done) {
        // A failed query yields an empty list, so the callback then gets an empty map.
        query(productIds, new Callback<List<ProductDetails>>() {
            @Override
            public void done(List<ProductDetails> details) {
                Map<String, StoreProduct> map = new HashMap<>();
                for (ProductDetails detail : details) {
                    ProductDetails.OneTimePurchaseOfferDetails offer = offer(detail, null);
                    // Products with no one-time offer are left out of the map.
                    if (offer == null) continue;
                    // The price in micros is divided by a million, so 1990000 micros becomes 1.99.
                    map.put(detail.getProductId(), new StoreProduct(
                            detail.getProductId(), offer.getFormattedPrice(),
                            offer.getPriceAmountMicros() / 1e6, offer.getPriceCurrencyCode()));
                }
                done.done(map);
            }
        });
    }

    // endregion
    // region purchase

    @Override
    public void purchase(final Activity activity, final String productId, final String purchaseOptionId,
                         final String accountToken, final Callback<PurchaseResult> done) {
        // Fails before touching flow, so a running purchase is not disturbed.
        if (activity == null) {
            done.done(PurchaseResult.failed("no activity"));
            return;
        }
        final Flow started = new Flow(productId, purchaseOptionId, accountToken, done);
        // Only one flow may run; a second caller is told another purchase is running and its Flow
        // is discarded.
        synchronized (lock) {
            if (flow != null) {
                done.done(PurchaseResult.failed("another purchase is running"));
                return;
            }
            flow = started;
        }
        // Remembered before the query so transaction(Purchase, ...) can recover the option when
        // this purchase arrives outside the flow.
        if (accountToken != null && purchaseOptionId != null)
            purchaseOptions.put(accountToken, purchaseOptionId);

        query(Collections.singletonList(productId), new Callback<List<ProductDetails>>() {
            @Override
            public void done(List<ProductDetails> details) {
                ProductDetails product = null;
                // If several details carry the same id, the last one wins.
                for (ProductDetails candidate : details)
                    if (productId.equals(candidate.getProductId())) product = candidate;
                ProductDetails.OneTimePurchaseOfferDetails offer =
                        product == null ? null : offer(product, purchaseOptionId);
                if (offer == null) {
                    // Ending the flow here frees the slot so another purchase can start.
                    end(started, PurchaseResult.failed("Google Play has no offer for " + productId
                            + (purchaseOptionId != null ? " (purchase option " + purchaseOptionId + ")" : "")));
                    return;
                }
                launch(activity, started, product, offer.getOfferToken());
            }
        });
    }

    private void launch(final Activity activity, final Flow f, final ProductDetails product, final String offerToken) {
        // The billing screen is opened on the main looper. An OK result leaves the flow open until
        // updated receives the purchase; any other code or an exception ends it at once.
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    BillingFlowParams.Builder params = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(Collections.singletonList(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(product).setOfferToken(offerToken).build()));
                    if (f.accountToken != null) params.setObfuscatedAccountId(f.accountToken);
                    BillingResult result = client.launchBillingFlow(activity, params.build());
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                        end(f, failure(result.getResponseCode(), result.getDebugMessage()));
                } catch (RuntimeException e) {
                    end(f, PurchaseResult.failed("cannot open Google Play: " + e));
                }
            }
        });
    }

    /**
     * Only completes the flow that is still current, so each flow's callback fires at most once
     * and a late answer for an ended flow is dropped; the callback runs outside the lock.
     */
    private void end(Flow f, PurchaseResult result) {
        synchronized (lock) {
            if (flow != f) return;
            flow = null;
        }
        f.done.done(result);
    }

    private void updated(BillingResult result, List<Purchase> purchases) {
        Flow f;
        synchronized (lock) {
            // The flow is read once under the lock; end() later checks again that it is still
            // current.
            f = flow;
        }
        // A non-OK update, including a user cancellation, ends the running flow through failure(),
        // or is only logged when no flow runs.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            if (f != null) end(f, failure(result.getResponseCode(), result.getDebugMessage()));
            else SdkLog.w("billing: Google Play update " + result.getResponseCode()
                    + ": " + result.getDebugMessage());
            return;
        }
        int answerIndex = -1;
        if (f != null) {
            List<List<String>> products = new ArrayList<>();
            List<String> accounts = new ArrayList<>();
            if (purchases != null)
                for (Purchase purchase : purchases) {
                    products.add(purchase.getProducts());
                    accounts.add(accountId(purchase));
                }
            // Finds the purchase in this update that answers the flow, matched by product and
            // account id.
            answerIndex = flowPurchase(products, accounts, f.productId, f.accountToken);
            if (answerIndex < 0) {
                SdkLog.w("billing: Google Play answered OK without the purchase of " + f.productId
                        + ", treating it as pending");
                // An OK update without the flow's purchase is reported as pending, and everything
                // Google Play holds is handed to the updates sink; clearing f makes the loop below
                // treat every purchase as an update.
                end(f, PurchaseResult.pending());
                recoverUnfinished(); // hand what Google Play holds to the updates handler
                f = null;
            }
        }
        if (purchases == null) return;
        for (int i = 0; i < purchases.size(); i++) {
            Purchase purchase = purchases.get(i);
            // Recorded so a later finish knows whether acknowledging is still needed.
            acknowledged.put(purchase.getPurchaseToken(), purchase.isAcknowledged());
            State state = state(purchase.getPurchaseState());
            // The answering purchase completes the flow with the flow's purchase option; f is
            // cleared so the remaining purchases go to the sink.
            if (f != null && i == answerIndex) {
                if (state == State.PURCHASED)
                    end(f, PurchaseResult.purchased(transaction(purchase, f.purchaseOptionId)));
                else if (state == State.PENDING)
                    end(f, PurchaseResult.pending());
                else
                    end(f, PurchaseResult.failed("Google Play purchase state " + purchase.getPurchaseState()));
                f = null;
                continue;
            }
            Callback<StoreTransaction> sink = updates;
            // Only purchased states are forwarded; an exception from the sink reaches the
            // listener's catch and the rest of the list is not forwarded.
            if (state == State.PURCHASED && sink != null) sink.done(transaction(purchase, null));
        }
    }

    /**
     * Index of the purchase that answers the running flow: it contains the product and carries either no account id
     * or the flow's one. -1 when none of the purchases does.
     */
    static int flowPurchase(List<List<String>> purchaseProducts, List<String> accountTokens,
                            String productId, String accountToken) {
        // Example: products [[a], [b]] with accounts [x, null]; product b with token y gives 1,
        // since a null account matches any flow, while product a with token y gives -1, since x
        // differs from y.
        for (int i = 0; i < purchaseProducts.size(); i++) {
            List<String> products = purchaseProducts.get(i);
            if (products == null || !products.contains(productId)) continue;
            String purchaseAccount = accountTokens.get(i);
            if (purchaseAccount == null || purchaseAccount.equals(accountToken)) return i;
        }
        return -1;
    }

    /** Hands the purchases Google Play still holds to the updates handler. */
    private void recoverUnfinished() {
        // Each sink call is guarded on its own, so one failure does not stop the rest; without a
        // sink the list is dropped.
        unfinished(new Callback<List<StoreTransaction>>() {
            @Override
            public void done(List<StoreTransaction> pending) {
                Callback<StoreTransaction> sink = updates;
                if (sink == null) return;
                for (StoreTransaction transaction : pending) {
                    try {
                        sink.done(transaction);
                    } catch (RuntimeException e) {
                        SdkLog.e("billing: the updates handler failed: " + e);
                    }
                }
            }
        });
    }

    /** The obfuscated account id recorded with the purchase, or null when there is none. */
    private static String accountId(Purchase purchase) {
        AccountIdentifiers ids = purchase.getAccountIdentifiers();
        return ids != null ? ids.getObfuscatedAccountId() : null;
    }

    private StoreTransaction transaction(Purchase purchase, String purchaseOptionId) {
        String accountId = accountId(purchase);
        // Without a flow's option, the option remembered for the purchase's account id is used, if
        // any.
        if (purchaseOptionId == null && accountId != null) purchaseOptionId = purchaseOptions.get(accountId);
        List<String> products = purchase.getProducts();
        // Only the first product of the purchase is recorded; a purchase with no products gets an
        // empty id.
        String productId = products.isEmpty() ? "" : products.get(0);
        return transaction(purchase.getPurchaseToken(), productId, accountId, purchaseOptionId);
    }

    // endregion
    // region unfinished / updates / finish

    @Override
    public void unfinished(final Callback<List<StoreTransaction>> done) {
        // Lists in-app purchases and returns only those in the purchased state; a failed query or
        // a failed connection gives an empty list.
        connected(new Connected() {
            @Override
            public void ready() {
                client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP).build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                                List<StoreTransaction> found = new ArrayList<>();
                                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                                    SdkLog.e("billing: cannot list Google Play purchases: "
                                            + result.getResponseCode() + " " + result.getDebugMessage());
                                else if (purchases != null)
                                    for (Purchase purchase : purchases) {
                                        acknowledged.put(purchase.getPurchaseToken(), purchase.isAcknowledged());
                                        if (state(purchase.getPurchaseState()) == State.PURCHASED)
                                            found.add(transaction(purchase, null));
                                    }
                                try {
                                    done.done(found);
                                } catch (RuntimeException e) {
                                    SdkLog.e("billing: handling Google Play purchases failed: " + e);
                                }
                            }
                        });
            }

            @Override
            public void failed(String reason) {
                done.done(Collections.<StoreTransaction>emptyList());
            }
        });
    }

    @Override
    public void updates(Callback<StoreTransaction> sink) {
        // Replaces any earlier sink; null stops forwarding purchases outside a flow.
        updates = sink;
    }

    @Override
    public void finish(StoreTransaction transaction, final boolean consume) {
        // The transaction id is the purchase token, as set by transaction().
        final String token = transaction.transactionId;
        Boolean wasAcknowledged = acknowledged.get(token);
        // Consuming always proceeds; acknowledging happens only when the token is recorded as not
        // acknowledged. A token that is unknown, already acknowledged or removed after a
        // successful finish returns here.
        if (!consume && !Boolean.FALSE.equals(wasAcknowledged)) return;
        connected(new Connected() {
            @Override
            public void ready() {
                if (consume)
                    client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(),
                            new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(BillingResult result, String purchaseToken) {
                                    // The captured token is used rather than the one the listener
                                    // reports.
                                    finished("consume", result, token);
                                }
                            });
                else
                    client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(token).build(),
                            new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult result) {
                                    finished("acknowledge", result, token);
                                }
                            });
            }

            @Override
            public void failed(String reason) {
                // A connection failure is only logged; the token's flag stays, so a later finish
                // tries again.
                SdkLog.e("billing: cannot finish a Google Play purchase: " + reason);
            }
        });
    }

    private void finished(String operation, BillingResult result, String token) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Removing the flag makes later non-consuming finishes for the same token return
            // early.
            acknowledged.remove(token);
            SdkLog.d("billing: Google Play " + operation + " done");
        } else
            SdkLog.e("billing: Google Play " + operation + " failed: " + result.getResponseCode()
                    + " " + result.getDebugMessage());
    }

    // endregion
    // region product queries

    private void query(final List<String> ids, final Callback<List<ProductDetails>> done) {
        connected(new Connected() {
            @Override
            public void ready() {
                // Every id is queried as an in-app product.
                List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                for (String id : ids)
                    products.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id).setProductType(BillingClient.ProductType.INAPP).build());
                client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                        .setProductList(products).build(), new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details) {
                        // A non-OK result or missing details both give an empty list, so callers
                        // never see an error.
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null) {
                            SdkLog.e("billing: cannot load Google Play products: "
                                    + result.getResponseCode() + " " + result.getDebugMessage());
                            done.done(Collections.<ProductDetails>emptyList());
                            return;
                        }
                        done.done(details.getProductDetailsList());
                    }
                });
            }

            @Override
            public void failed(String reason) {
                SdkLog.e("billing: cannot load Google Play products: " + reason);
                done.done(Collections.<ProductDetails>emptyList());
            }
        });
    }

    /**
     * When there is no list of one-time offers, the single offer is used only if no purchase
     * option was requested; a requested option then yields null.
     */
    private static ProductDetails.OneTimePurchaseOfferDetails offer(ProductDetails details, String purchaseOptionId) {
        List<ProductDetails.OneTimePurchaseOfferDetails> offers = details.getOneTimePurchaseOfferDetailsList();
        if (offers == null || offers.isEmpty())
            return purchaseOptionId == null ? details.getOneTimePurchaseOfferDetails() : null;
        List<String> options = new ArrayList<>();
        List<String> offerIds = new ArrayList<>();
        for (ProductDetails.OneTimePurchaseOfferDetails candidate : offers) {
            options.add(candidate.getPurchaseOptionId());
            offerIds.add(candidate.getOfferId());
        }
        int chosen = chooseOffer(options, offerIds, purchaseOptionId);
        return chosen < 0 ? null : offers.get(chosen);
    }

    // endregion
    // region connection

    private void connected(Connected call) {
        // When the client is already ready the call runs at once on the caller's thread, without
        // queuing.
        if (client.isReady()) {
            call.ready();
            return;
        }
        // Every caller is queued, but only the first starts a connection cycle, with its attempt
        // count reset to zero.
        synchronized (lock) {
            waiting.add(call);
            if (connecting) return;
            connecting = true;
            attempt = 0;
        }
        connect();
    }

    private void connect() {
        try {
            client.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    // Success runs all queued calls; an error counts as a failed attempt.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) drain(null);
                    else retry(result.getResponseCode() + " " + result.getDebugMessage());
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Disconnects are retried only during a connection cycle; later ones are
                    // ignored, and the next connected() call reconnects because the client is no
                    // longer ready.
                    boolean going;
                    synchronized (lock) {
                        going = connecting;
                    }
                    if (going) retry("disconnected");
                }
            });
        } catch (RuntimeException e) {
            // A startConnection that throws counts as a failed attempt too.
            retry(e.toString());
        }
    }

    private void retry(String reason) {
        long wait;
        synchronized (lock) {
            // Ignores failures that arrive after the cycle ended.
            if (!connecting) return;
            attempt++;
            // Example: attempt 1 waits 1000 ms, attempt 3 waits 1000 shifted by 2, i.e. 4000 ms,
            // and attempt 4 gives -1, meaning give up.
            wait = attempt >= CONNECT_ATTEMPTS ? -1L : 1000L << (attempt - 1);
        }
        if (wait < 0) {
            SdkLog.e("billing: cannot connect to Google Play: " + reason);
            drain("cannot connect to Google Play: " + reason);
            return;
        }
        SdkLog.w("billing: connecting to Google Play failed (" + reason + "), retrying in " + wait + " ms");
        // The next attempt is scheduled on the main looper.
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        }, wait);
    }

    /**
     * The queue is copied and cleared under the lock and the calls run outside it, so a call that
     * needs the client again starts a fresh cycle; each call's exception is logged without
     * stopping the others.
     */
    private void drain(String failure) {
        List<Connected> calls;
        synchronized (lock) {
            connecting = false;
            calls = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Connected call : calls) {
            try {
                if (failure == null) call.ready();
                else call.failed(failure);
            } catch (RuntimeException e) {
                SdkLog.e("billing: Google Play call failed: " + e);
            }
        }
    }

    // endregion

    @Override
    public String provider() {
        return PROVIDER;
    }

    /**
     * What updated needs to match the answering purchase, plus the callback that end() completes.
     */
    private static final class Flow {
        final String productId;
        final String purchaseOptionId;
        final String accountToken;
        final Callback<PurchaseResult> done;

        Flow(String productId, String purchaseOptionId, String accountToken, Callback<PurchaseResult> done) {
            this.productId = productId;
            this.purchaseOptionId = purchaseOptionId;
            this.accountToken = accountToken;
            this.done = done;
        }
    }

    /**
     * A call deferred until the client connects: ready() once connected, failed() after the last
     * retry.
     */
    private interface Connected {
        void ready();

        void failed(String reason);
    }
}

/*
 * Wires a real BillingService and SkuPurchases to an in-memory Store, a Validator over a recording
 * HTTP client and a purchase-record file in a temporary folder, then feeds transactions through
 * the callback the store received from updates. The HTTP client notes the tx id of every request
 * it sees, so recovered lists which transactions were sent for validation, whether or not the
 * validator then answers. Executors run tasks inline and delayed tasks are dropped, so each
 * delivery is handled before deliver returns and no retry ever fires.
 */
package tech.galdelin.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tech.galdelin.sdk.core.BillingPort;
import tech.galdelin.sdk.core.Http;
import tech.galdelin.sdk.core.PurchaseAttempt;
import tech.galdelin.sdk.core.StoreProduct;
import tech.galdelin.sdk.core.StoreTransaction;

/** With a test Store: the routing rules of BillingService.route (fed through the store's updates) and the finish. */
@RunWith(RobolectricTestRunner.class)
public class BillingStoreTest {

    /**
     * Holds the purchases.json written by PurchaseRecords, fresh for each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The transactions SkuPurchases sent to the validator, that is, recovered. */
    private final List<String> recovered = new ArrayList<>();
    /** The store's finishes, as id:consume. */
    private final List<String> finished = new ArrayList<>();
    /** The validator's answer; none (offline) when null. */
    private String answer;
    /**
     * Captured when BillingService subscribes to the store's updates; deliver calls it as if the
     * store had reported a transaction.
     */
    private BillingPort.Callback<StoreTransaction> updates;
    /**
     * Kept so a test can register the purchase handler after the deliveries.
     */
    private SkuPurchases purchases;

    @Test
    public void playerTokensAndTokenlessSkusAreRecoveredTheRestLeftAlone() throws Exception {
        // The current user is u1 and monetisation is off.
        service(false);
        deliver("own", "coins.x", PlayerToken.of("u1"));
        deliver("other", "coins.y", PlayerToken.of("u2"));
        deliver("other-sku", "gems.100", PlayerToken.of("u2"));
        deliver("tokenless", "gems.100", null);
        deliver("checkout", "gems.100", "chk-1");
        deliver("external", "site.pass", null);
        // A token of the current player is sent whatever the product; another player's token only
        // when the product is a listed SKU's; no token only for a non-external SKU; a checkout
        // token and an external SKU are not sent.
        assertEquals(Arrays.asList("own", "other-sku", "tokenless"), recovered);
    }

    @Test
    public void checkoutTokensAreHeldOnceUntilAHandlerRegisters() throws Exception {
        // With monetisation on, checkout transactions wait for a checkout handler.
        BillingService service = service(true);
        deliver("checkout", "gems.100", "chk-1");
        // The same transaction delivered twice is held only once.
        deliver("checkout", "gems.100", "chk-1");
        deliver("external", "site.pass", null);
        List<String> handled = new ArrayList<>();
        // Registering the handler releases the held transaction to handle, even though claims
        // answers false here.
        service.setCheckoutHandler(new BillingPort.CheckoutHandler() {
            public boolean claims(StoreTransaction transaction) {
                return false;
            }

            public void handle(StoreTransaction transaction) {
                handled.add(transaction.transactionId);
            }
        });
        assertEquals(Collections.singletonList("checkout"), handled);
        // Neither the checkout nor the external transaction went to the validator.
        assertTrue(recovered.isEmpty());
    }

    @Test
    public void aConsumableSkuIsConsumedOnceTheHandlerIsDone() throws Exception {
        // The validator now answers valid, so the purchase reaches the purchase handler.
        answer = "{\"status\":\"valid\"}";
        service(false);
        deliver("bought", "gems.100", PlayerToken.of("u1"));
        // No finish yet: the transaction stays open while no handler has taken the purchase.
        assertTrue(finished.isEmpty());
        // The handler calls done at once; only then is the transaction finished, with consume true
        // for this consumable SKU.
        purchases.setHandler((purchase, done) -> done.run());
        assertEquals(Collections.singletonList("bought:true"), finished);
    }

    private void deliver(String id, String productId, String accountToken) throws JSONException {
        // The original JSON carries the id as tx so the HTTP client can read it back out of the
        // request body.
        updates.done(new StoreTransaction("google_play", id, productId, accountToken,
                new JSONObject().put("tx", id)));
    }

    private BillingService service(boolean monetisation) throws Exception {
        // gems has the Play listing gems.100; site is external, listed as site.pass.
        BillingSkus skus = BillingSkus.parse(new JSONObject("{\"skus\":{"
                + "\"gems\":{\"listings\":{\"google_play\":{\"product_id\":\"gems.100\"}}},"
                + "\"site\":{\"external\":true,\"listings\":{\"google_play\":{\"product_id\":\"site.pass\"}}}}}"));
        Http.Client http = (method, url, key, body, timeout, max) -> {
            // Collapses the whole body to the tx value by regex; it runs before the offline check,
            // so failed calls are recorded too.
            recovered.add(body.replaceAll(".*\"tx\":\"([^\"]*)\".*", "$1"));
            if (answer == null) throw new IOException("offline");
            return new Http.Response(200, answer.getBytes(StandardCharsets.UTF_8), null);
        };
        // Runnable::run makes validation callbacks synchronous.
        Validator validator = new Validator(http, "http://127.0.0.1:9", "key", Runnable::run);
        // Only finish and updates do anything; purchase, unfinished and products never answer.
        Store store = new Store() {
            public String provider() { return "google_play"; }
            public void purchase(Activity activity, String productId, String optionId, String token,
                    BillingPort.Callback<BillingPort.PurchaseResult> callback) { }
            public void finish(StoreTransaction transaction, boolean consume) {
                finished.add(transaction.transactionId + ":" + consume);
            }
            public void unfinished(BillingPort.Callback<List<StoreTransaction>> callback) { }
            public void products(List<String> ids, BillingPort.Callback<Map<String, StoreProduct>> callback) { }
            public void updates(BillingPort.Callback<StoreTransaction> callback) { updates = callback; }
        };
        // The no-op scheduler swallows delayed tasks, the user-id lookup answers u1 at once, and
        // the records live in the temporary folder.
        purchases = new SkuPurchases(store, "google_play", validator, Runnable::run, (ms, task) -> { },
                Runnable::run, callback -> callback.onUserId("u1"), () -> null, () -> skus,
                new PurchaseAttempt.Env((name, props) -> { }, PurchaseAttempt.MONOTONIC, PurchaseAttempt.UUIDS),
                System::currentTimeMillis, new PurchaseRecords(new File(tmp.getRoot(), "purchases.json")));
        BillingService service = new BillingService(http, Runnable::run);
        service.start(() -> store, validator);
        // The last argument switches the holding of checkout transactions on or off.
        service.startPurchases(purchases, () -> skus, () -> "u1", monetisation);
        return service;
    }
}

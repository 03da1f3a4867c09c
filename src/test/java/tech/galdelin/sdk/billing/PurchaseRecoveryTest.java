/*
 * Writes the files a previous run would leave under the galdelin folder: the stored user id, a
 * fake-store transaction still unfinished, and the pending purchase record that started it. After
 * Sdk.init the SDK validates that transaction, hands it to the purchase handler as recovered with
 * the pending record's SKU and context, and finishes it when the handler calls done.
 */
package tech.galdelin.sdk.billing;

import static org.junit.Assert.assertEquals;
import static tech.galdelin.sdk.billing.TestBackend.await;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.galdelin.sdk.core.TestSdk;

/** Job 13's recovery: a purchase an earlier process left unfinished, delivered after Sdk.init. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRecoveryTest {

    @Test
    public void unfinishedPurchaseIsValidatedDeliveredAndFinished() throws Exception {
        // Written before init so the SDK finds them on start.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "galdelin");
        // The previous user, whose token the transaction carries; the validation request must
        // carry this id.
        write(new File(dir, "user-id"), "u-old");
        // One open transaction for product gems.100 with the id fake-old.
        write(new File(dir, "billing/fake-store.json"), new JSONObject().put("transactions", new JSONArray()
                .put(new JSONObject().put("store", "google_play").put("product_id", "gems.100")
                        .put("transaction_id", "fake-old").put("account_token", PlayerToken.of("u-old")))).toString());
        // Links product gems.100 to sku gems_100 and the shop placement; started_at is the current
        // time.
        write(new File(dir, "billing/purchases.json"), new JSONObject().put("pending", new JSONArray()
                .put(new JSONObject().put("sku", "gems_100").put("product_id", "gems.100")
                        .put("context", new JSONObject().put("placement", "shop"))
                        .put("started_at", System.currentTimeMillis()))).toString());

        try (TestBackend backend = new TestBackend(true)) {
            AtomicReference<String> event = new AtomicReference<>();
            // Registered before init, so the handler is in place when recovery delivers; it calls
            // done at once.
            Billing.setPurchaseHandler((purchase, done) -> {
                event.set(purchase);
                done.done();
            });
            TestSdk.init(RuntimeEnvironment.getApplication(), backend.url(), true);

            JSONObject purchase = new JSONObject(await(event));
            // sku and context come from the pending record, the transaction id from the store's
            // file.
            assertEquals("recovered", purchase.getString("source"));
            assertEquals("gems_100", purchase.getString("sku"));
            assertEquals("fake-old", purchase.getString("transaction_id"));
            assertEquals("shop", purchase.getJSONObject("context").getString("placement"));
            assertEquals("u-old", backend.requests.get(0).getString("user_id"));
            // done led to the transaction being finished and removed from the store's file.
            assertEquals(0, TestBackend.unfinished());
        }
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}

/*
 * Runs a purchase end to end through the public Billing API with the fake store and a backend that
 * answers valid. The handler keeps the PurchaseDone instead of calling it, which lets the test
 * check that both the caller's result and the store finish wait for done.
 */
package tech.galdelin.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static tech.galdelin.sdk.billing.TestBackend.await;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.galdelin.sdk.core.TestSdk;

/** Job 13 through Sdk.init with the fake store and the stand-in set paid by the test. */
@RunWith(RobolectricTestRunner.class)
public class FakeStorePaidPurchaseTest {

    @Test
    public void paidPurchaseReachesTheHandlerAndIsFinishedAfterDone() throws Exception {
        try (TestBackend backend = new TestBackend(true)) {
            // true selects the fake store.
            TestSdk.init(RuntimeEnvironment.getApplication(), backend.url(), true);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AtomicReference<String> event = new AtomicReference<>();
            AtomicReference<PurchaseDone> done = new AtomicReference<>();
            // Holding done back keeps the purchase open between the handler and the result.
            Billing.setPurchaseHandler((purchase, handled) -> {
                done.set(handled);
                event.set(purchase);
            });

            TestBackend.Answer result = new TestBackend.Answer();
            // The context JSON is handed back in the handler's event.
            Billing.purchase(activity, "gems_100", "{\"placement\":\"shop\"}", result);
            JSONObject purchase = new JSONObject(await(event));
            assertEquals("gems_100", purchase.getString("sku"));
            assertEquals("pur-1", purchase.getString("purchase_id"));
            assertEquals("purchase", purchase.getString("source"));
            assertEquals("shop", purchase.getJSONObject("context").getString("placement"));
            // Until done, the caller has no result and the fake store still holds the receipt.
            assertNull(result.get());
            assertEquals(1, TestBackend.unfinished());

            // done finishes the receipt and completes the caller's callback as purchased.
            done.get().done();
            assertEquals("{\"kind\":\"purchased\",\"reason\":\"\"}", await(result));
            assertEquals(0, TestBackend.unfinished());
        }
    }
}

/*
 * Initialises the SDK without the fake store, so BillingService uses the Play Billing store, and
 * checks how it behaves when Google Play cannot be reached. The product lookup and the purchase
 * both answer instead of hanging, and the failure is logged under the SDK tag.
 */
package tech.galdelin.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tech.galdelin.sdk.billing.TestBackend.await;
import static tech.galdelin.sdk.billing.TestBackend.failed;

import android.app.Activity;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import tech.galdelin.sdk.core.StoreProduct;
import tech.galdelin.sdk.core.TestSdk;

/** Job 14 through Sdk.init without the fake store: the real Play Billing Library, no Google Play here. */
@RunWith(RobolectricTestRunner.class)
public class PlayStorePurchaseTest {

    @Test
    public void withoutGooglePlayProductsAreEmptyAndAPurchaseFails() throws Exception {
        try (TestBackend backend = new TestBackend(true)) {
            TestSdk.init(RuntimeEnvironment.getApplication(), backend.url(), false);
            // false for the fake-store flag leaves PlayStore in place.
            assertTrue(BillingService.shared().currentStore() instanceof PlayStore);

            AtomicReference<Map<String, StoreProduct>> products = new AtomicReference<>();
            BillingService.shared().products(Collections.singletonList("gems.100"), products::set);
            // No connection yields an empty map rather than an error.
            assertEquals(Collections.emptyMap(), await(products));

            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            TestBackend.Answer result = new TestBackend.Answer();
            Billing.purchase(activity, "gems_100", null, result);
            // The purchase fails as storeUnavailable before any receipt exists, so the validator
            // is never called.
            assertEquals(failed("storeUnavailable"), await(result));
            assertTrue(backend.requests.isEmpty());
            // The connection failure is also logged under the SDK's tag.
            assertTrue(ShadowLog.getLogsForTag("GaldelinSdk").stream().anyMatch(
                    log -> log.msg.contains("cannot connect to Google Play")));
        }
    }
}

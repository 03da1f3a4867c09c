/*
 * Uses the fake store against a backend that judges every receipt invalid and checks the ways
 * Billing.purchase fails here: a second purchase while one is running, an invalid receipt, an
 * unknown or unavailable SKU, and a cancel set up through a file the fake store reads. The
 * backend's request count shows which failures reached the validator.
 */
package tech.galdelin.sdk.billing;

import static org.junit.Assert.assertEquals;
import static tech.galdelin.sdk.billing.TestBackend.await;
import static tech.galdelin.sdk.billing.TestBackend.failed;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.galdelin.sdk.core.Sdk;
import tech.galdelin.sdk.core.TestSdk;

/** Job 13 through Sdk.init with the fake store and the stand-in unpaid, and the purchase failures. */
@RunWith(RobolectricTestRunner.class)
public class FakeStoreUnpaidPurchaseTest {

    private static final String CANCELLED = "{\"kind\":\"cancelled\",\"reason\":\"\"}";

    @Test
    public void unpaidPurchaseFailsAndItsReceiptIsFinished() throws Exception {
        try (TestBackend backend = new TestBackend(false)) {
            TestSdk.init(RuntimeEnvironment.getApplication(), backend.url(), true);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

            TestBackend.Answer first = new TestBackend.Answer();
            TestBackend.Answer second = new TestBackend.Answer();
            Billing.purchase(activity, "gems_100", null, first);
            // Started before the first has finished, so it is turned away as busy and answers
            // first.
            Billing.purchase(activity, "gems_100", null, second);
            assertEquals(failed("busy"), await(second));
            // The first purchase fails once the backend rejects it, after the one request.
            assertEquals(failed("invalid"), await(first));
            assertEquals(1, backend.requests.size());
            // A receipt judged invalid is still finished, so nothing is left open in the store.
            assertEquals(0, TestBackend.unfinished());

            // Neither SKU reaches the validator, as the request count at the end shows.
            assertEquals(failed("unavailable"), purchase(activity, "no_such_sku"));
            assertEquals(failed("unavailable"), purchase(activity, "old_pack"));
            // With this file in place both following purchases come back cancelled.
            Files.write(new File(Sdk.filesDir(), "billing/fake-store-cancel").toPath(), "2".getBytes());
            assertEquals(CANCELLED, purchase(activity, "gems_100"));
            assertEquals(CANCELLED, purchase(activity, "gems_100"));
            // Still one request: the cancelled purchases are never validated.
            assertEquals(1, backend.requests.size());
        }
    }

    /**
     * Starts one purchase without context and waits on the main looper for its JSON answer.
     */
    private static String purchase(Activity activity, String sku) throws Exception {
        TestBackend.Answer answer = new TestBackend.Answer();
        Billing.purchase(activity, sku, null, answer);
        return await(answer);
    }
}

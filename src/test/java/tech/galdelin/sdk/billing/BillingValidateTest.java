/*
 * Calls the public Billing.validate and reads its JSON answer, first before any Sdk.init and then
 * against a local test backend whose verdict the test switches from unpaid to paid. The backend
 * keeps every request it judged, which shows which receipts were actually sent.
 */
package tech.galdelin.sdk.billing;

import static org.junit.Assert.assertEquals;
import static tech.galdelin.sdk.billing.TestBackend.await;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.galdelin.sdk.core.TestSdk;

/** Job 12 through Sdk.init: Billing.validate against the stand-in's validator. */
@RunWith(RobolectricTestRunner.class)
public class BillingValidateTest {

    private static final String RECEIPT =
            "{\"provider\":\"google_play\",\"product_id\":\"gems.100\",\"purchase_token\":\"tok-1\"}";

    @Test
    public void validateAnswersWhatTheValidatorSays() throws Exception {
        try (TestBackend backend = new TestBackend(false)) {
            // Before init there is nothing to validate with, so the answer is unavailable.
            assertEquals("unavailable", validate(RECEIPT).getString("status"));

            TestSdk.init(RuntimeEnvironment.getApplication(), backend.url(), false);
            // A body that is not JSON, and one without provider and token, are invalid without a
            // request; the well-formed receipt is sent and the unpaid backend calls it invalid.
            assertEquals("invalid", validate("not json").getString("status"));
            assertEquals("invalid", validate("{\"product_id\":\"gems.100\"}").getString("status"));
            assertEquals("invalid", validate(RECEIPT).getString("status"));
            assertEquals(1, backend.requests.size()); // only the well-formed receipt was sent
            JSONObject sent = backend.requests.get(0);
            assertEquals("tok-1", sent.getJSONObject("receipt").getString("purchase_token"));
            // The request marks the acknowledgement as coming from the client.
            assertEquals("client", sent.getString("ack"));

            // From here the backend answers valid with purchase id pur-1.
            backend.paid = true;
            JSONObject valid = validate(RECEIPT);
            assertEquals("valid", valid.getString("status"));
            assertEquals("pur-1", valid.getString("purchase_id"));
        }
    }

    /**
     * No context is passed; await runs the main looper until the answer arrives.
     */
    private static JSONObject validate(String receipt) throws Exception {
        TestBackend.Answer answer = new TestBackend.Answer();
        Billing.validate(receipt, null, answer);
        return new JSONObject(await(answer));
    }
}

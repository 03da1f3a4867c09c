package tech.galdelin.sdk.billing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

import tech.galdelin.sdk.core.Sdk;
import tech.galdelin.sdk.core.TestSdk;
import tech.galdelin.stubs.Backend;

/** The stand-in with its validator set paid by the test (test code only); keeps what it judged. */
class TestBackend extends Backend {

    volatile boolean paid;
    final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    TestBackend(boolean paid) throws IOException {
        super(TestSdk.KEY);
        this.paid = paid;
    }

    @Override
    protected JSONObject verdict(JSONObject request) throws JSONException {
        requests.add(request);
        if (!paid) return super.verdict(request);
        JSONObject context = request.optJSONObject("context");
        JSONObject receipt = request.optJSONObject("receipt");
        return new JSONObject().put("status", "valid").put("purchase_id", "pur-1")
                .putOpt("sku", context != null ? context.opt("sku") : null)
                .putOpt("product_id", receipt != null ? receipt.opt("product_id") : null);
    }

    /** A callback's JSON, marked when it did not arrive on the main looper. */
    static final class Answer extends AtomicReference<String> implements PurchaseCallback, ValidationCallback {
        @Override
        public void onResult(String json) {
            set(Looper.getMainLooper().isCurrentThread() ? json : "off the main looper: " + json);
        }
    }

    /** Runs the main looper (its clock too) until {@code ref} is set, for at most 20 s. */
    static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(10);
        }
        return ref.get();
    }

    static String failed(String reason) {
        return "{\"kind\":\"failed\",\"reason\":\"" + reason + "\"}";
    }

    /** The fake store's unfinished receipts, from its file. */
    static int unfinished() throws Exception {
        File file = new File(Sdk.filesDir(), "billing/fake-store.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("transactions").length();
    }
}

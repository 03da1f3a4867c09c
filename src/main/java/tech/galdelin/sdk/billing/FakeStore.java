package tech.galdelin.sdk.billing;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.galdelin.sdk.core.BillingPort;
import tech.galdelin.sdk.core.SdkLog;
import tech.galdelin.sdk.core.StoreProduct;
import tech.galdelin.sdk.core.StoreTransaction;

/**
 * The {@code fake} driver: a {@link Store} that sells every requested product at a fixed price
 * without contacting a real store.
 *
 * <p>Purchases are kept in {@code billing/fake-store.json} until they are finished, so a receipt
 * that was not finished is delivered again by {@link #unfinished}.
 *
 * <p>Dropping a count file named {@code fake-store-cancel} in the same directory makes that many
 * of the next purchases come back cancelled. It is inert unless that file is there.
 */
final class FakeStore implements Store
{
    /**
     * Goes into every StoreTransaction as its provider, while STORE goes into the receipt itself.
     */
    static final String PROVIDER = "fake";

    /** The store slug written into every receipt; the fake mimics a Play receipt. */
    static final String STORE = "google_play";

    /** The price of every product the fake sells. */
    static final double AMOUNT = 4.99;
    static final String CURRENCY = "USD";

    /** How many purchases the store is to report as cancelled. */
    static final String CANCEL_FILE = "fake-store-cancel";

    private final File file;
    private final File tmp;
    private final File cancel;
    /**
     * Unfinished receipts in purchase order. Guarded by this, and always saved while that lock is
     * held.
     */
    private final List<JSONObject> receipts;

    FakeStore(File dir)
    {
        File billing = new File(dir, "billing");
        this.file = new File(billing, "fake-store.json");
        this.tmp = new File(billing, "fake-store.json.tmp");
        this.cancel = new File(billing, CANCEL_FILE);
        // Loaded once here. After that the list is the source of truth, and every write() replaces
        // the whole file with it.
        this.receipts = read();
    }

    // === Store =========================================================================

    @Override
    public String provider()
    {
        return PROVIDER;
    }

    @Override
    public void products(List<String> productIds, BillingPort.Callback<Map<String, StoreProduct>> cb)
    {
        // Formatted in the device's default locale, so the display string varies by locale while
        // the amount and currency code do not.
        NumberFormat fmt = NumberFormat.getCurrencyInstance();
        fmt.setCurrency(Currency.getInstance(CURRENCY));
        String formatted = fmt.format(AMOUNT);

        Map<String, StoreProduct> out = new HashMap<String, StoreProduct>();
        // A null list gives an empty map. A duplicate id yields one entry.
        if (productIds != null) {
            for (String id : productIds) {
                if (id == null) {
                    continue;
                }
                // Every requested product is for sale: the fake sells whatever the app asks for.
                out.put(id, new StoreProduct(id, formatted, AMOUNT, CURRENCY));
            }
        }
        cb.done(out);
    }

    @Override
    public void purchase(Activity activity, String productId, String purchaseOptionId,
            String accountToken, BillingPort.Callback<BillingPort.PurchaseResult> cb)
    {
        // Checked before a receipt is built, so a cancelled purchase leaves nothing on disk.
        if (cancelledByHook()) {
            SdkLog.i("billing: fake store: purchase of " + productId
                    + " cancelled by " + CANCEL_FILE);
            cb.done(BillingPort.PurchaseResult.cancelled());
            return;
        }

        JSONObject tx = new JSONObject();
        try {
            tx.put("store", STORE)
                    .put("product_id", productId)
                    .put("transaction_id", "fake-" + UUID.randomUUID())
                    .put("account_token", accountToken);
        } catch (JSONException e) {
            cb.done(BillingPort.PurchaseResult.failed("fake store: " + e));
            return;
        }

        // The receipt is saved before the app sees it, so it stays unfinished until finish().
        synchronized (this) {
            receipts.add(tx);
            write();
        }

        SdkLog.i("billing: fake store: bought " + productId);
        cb.done(BillingPort.PurchaseResult.purchased(transaction(tx)));
    }

    @Override
    public void unfinished(BillingPort.Callback<List<StoreTransaction>> cb)
    {
        List<StoreTransaction> out = new ArrayList<StoreTransaction>();
        synchronized (this) {
            for (JSONObject tx : receipts) {
                out.add(transaction(tx));
            }
        }
        cb.done(out);
    }

    @Override
    public void updates(BillingPort.Callback<StoreTransaction> cb)
    {
        // Nothing is bought outside purchase(), so no renewal or refund ever arrives.
    }

    /**
     * The consume flag is ignored, and every receipt with a matching id is removed.
     */
    @Override
    public void finish(StoreTransaction tx, boolean consume)
    {
        if (tx == null) {
            return;
        }
        // Forgotten whatever the outcome.
        synchronized (this) {
            boolean found = false;
            for (Iterator<JSONObject> it = receipts.iterator(); it.hasNext(); ) {
                if (tx.transactionId.equals(it.next().optString("transaction_id"))) {
                    it.remove();
                    found = true;
                }
            }
            // Only rewrites the file when something was removed, so finishing an unknown
            // transaction costs no I/O.
            if (found) {
                write();
            }
        }
    }

    // === The fault injection ===========================================================

    /**
     * Reads {@link #CANCEL_FILE} as a count of purchases still to be cancelled and spends one of
     * them. The file is rewritten with the lower count, and deleted when it runs out or does not
     * hold an integer.
     *
     * @return {@code true} when this purchase is to be cancelled, spending one charge.
     */
    private synchronized boolean cancelledByHook()
    {
        if (!cancel.exists()) { // the usual case
            return false;
        }
        int left;
        try (InputStream in = new FileInputStream(cancel)) {
            // trim() allows a trailing newline. Empty text, non-digits or a number beyond int
            // range all land in the catch.
            left = Integer.parseInt(readAll(in).trim());
        } catch (IOException | RuntimeException e) {
            SdkLog.e("billing: fake store: " + CANCEL_FILE + " is not an integer, deleted: " + e);
            cancel.delete();
            return false;
        }

        // Zero or a negative count deletes the file without cancelling anything.
        if (left <= 1) {
            cancel.delete();
            return left == 1;
        }

        try (FileOutputStream out = new FileOutputStream(cancel)) {
            out.write(String.valueOf(left - 1).getBytes("UTF-8"));
        } catch (IOException e) {
            SdkLog.e("billing: fake store: cannot count " + CANCEL_FILE + " down: " + e);
        }
        return true;
    }

    // === Persistence ===================================================================

    private static StoreTransaction transaction(JSONObject tx)
    {
        // optString would turn a missing or JSON-null token into text, so both become null here.
        String account = tx.isNull("account_token") ? null : tx.optString("account_token");
        return new StoreTransaction(PROVIDER,
                tx.optString("transaction_id"),
                tx.optString("product_id"),
                account,
                copy(tx));
    }

    private static JSONObject copy(JSONObject tx)
    {
        try {
            return new JSONObject(tx.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Every intact transaction in the file; a file that cannot be read starts the store empty.
     */
    private List<JSONObject> read()
    {
        List<JSONObject> out = new ArrayList<JSONObject>();
        if (!file.exists()) {
            return out;
        }
        try (InputStream in = new FileInputStream(file)) {
            JSONArray txs = new JSONObject(readAll(in)).getJSONArray("transactions");
            for (int i = 0; i < txs.length(); i++) {
                JSONObject tx = txs.optJSONObject(i);
                // Entries without both ids are dropped one by one. Any exception drops the whole
                // file instead.
                if (tx != null && tx.has("transaction_id") && tx.has("product_id")) {
                    out.add(tx);
                }
            }
        } catch (IOException | JSONException | RuntimeException e) {
            SdkLog.e("billing: fake store: " + file.getName()
                    + " is unreadable, starting empty: " + e);
            // Clears entries added before the failure. The unreadable file is overwritten by the
            // next write().
            out.clear();
        }
        return out;
    }

    private static String readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        return buf.toString("UTF-8");
    }

    /**
     * Saves {@link #receipts} through a synced temporary file that is renamed onto the live one.
     * A failure is logged and leaves the in-memory list as it is.
     */
    private void write()
    {
        try {
            File dir = file.getParentFile();
            // The billing directory may not exist before the first purchase.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            JSONArray txs = new JSONArray();
            for (JSONObject tx : receipts) {
                txs.put(tx);
            }
            byte[] bytes = new JSONObject().put("transactions", txs).toString().getBytes("UTF-8");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(bytes);
                // Synced before the rename, so a crash never leaves the live name pointing at a
                // partial file.
                out.getFD().sync();
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot rename " + tmp + " to " + file);
            }
        } catch (IOException | JSONException | RuntimeException e) {
            SdkLog.e("billing: fake store: saving failed: " + e);
            // The live file keeps its previous contents.
            tmp.delete();
        }
    }
}

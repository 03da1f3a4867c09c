/*
 * Keeps three collections of purchase state in memory and mirrors all of them into one JSON file:
 * pending checkouts as a list in call order, and held purchases and answered transaction keys as
 * insertion-ordered maps keyed by provider plus transaction id. The constructor loads the file
 * once. Each mutating method rewrites the whole file through save. A purchase can move from
 * addPending to hold, which retires the pending row for its product, and then to answer, which
 * swaps the held entry for an answered one. All non-private instance methods synchronize on the
 * instance.
 */
package tech.galdelin.sdk.billing;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.galdelin.sdk.core.SdkLog;
import tech.galdelin.sdk.core.StoreTransaction;

/**
 * Persisted purchase bookkeeping: pending checkouts, held purchases, and the answers
 * recorded per transaction key.
 *
 * <p>Every mutation is written to the file. A new pending checkout that cannot be
 * written is undone and reported as a failure.
 */
final class PurchaseRecords {

    /** Pending checkouts older than 30 days are pruned. */
    static final long PENDING_TTL_MS = 30L * 24 * 60 * 60 * 1000;
    /** Consumable answers older than 30 days are pruned. */
    static final long CONSUMABLE_ANSWERED_TTL_MS = 30L * 24 * 60 * 60 * 1000;

    /** A held purchase together with its store transaction. */
    static final class Held {
        /**
         * Derived from the transaction in the constructor, so it always equals key(transaction),
         * and it is the map key that hold, isHeld and answer use.
         */
        final String key;
        final JSONObject purchase;
        final StoreTransaction transaction;
        final boolean consume;
        /** Whether the product is consumable. */
        final boolean consumable;
        /**
         * May be null; save writes it only when present, and load reads it back with
         * optJSONObject, so a missing attempt returns as null.
         */
        final JSONObject attempt;

        Held(final JSONObject purchase, final StoreTransaction transaction,
                final boolean consume, final boolean consumable, final JSONObject attempt) {
            this.key = key(transaction);
            this.purchase = purchase;
            this.transaction = transaction;
            this.consume = consume;
            this.consumable = consumable;
            this.attempt = attempt;
        }
    }

    private final File file;
    /**
     * Rows are appended in call order, so later entries are newer; pendingFor and removePending
     * rely on this by scanning from the end.
     */
    private final List<JSONObject> pending = new ArrayList<>();
    /**
     * Insertion order fixes the order of held() and of the file; putting an existing key replaces
     * the record without moving it.
     */
    private final Map<String, Held> held = new LinkedHashMap<>();
    /** key -> {consumable, at}. Consumable answers carry a TTL; non-consumables are forever. */
    private final Map<String, JSONObject> answered = new LinkedHashMap<>();

    PurchaseRecords(final File file) {
        this.file = file;
        // Every instance starts from the last saved snapshot; when the read yields no root object,
        // all three collections stay empty.
        load();
    }

    /** Store-stable identity of a transaction: provider plus the platform transaction id. */
    static String key(final StoreTransaction transaction) {
        // For example, provider app_store and transaction id 42 give the key app_store:42.
        return transaction.provider + ":" + transaction.transactionId;
    }

    /** Records an outgoing checkout and reports whether it is now on disk. */
    synchronized boolean addPending(
            final String sku, final String productId, final JSONObject context, final long startedAt) {
        try {
            // A null context is stored as an empty object, so the saved row always has one.
            pending.add(new JSONObject()
                    .put("sku", sku).put("product_id", productId)
                    .put("context", context == null ? new JSONObject() : context)
                    .put("started_at", startedAt));
        } catch (final JSONException e) {
            // The throw happens while the row is being built, before pending.add runs, so there is
            // nothing to undo.
            return false;
        }
        if (save()) {
            return true;
        }
        // The method is synchronized, so the last element is still the row appended above;
        // removing it keeps memory equal to the file after a failed write.
        pending.remove(pending.size() - 1);
        return false;
    }

    /** Newest pending checkout for a product, or null. */
    synchronized JSONObject pendingFor(final String productId) {
        // When several checkouts share a product id, the most recently added one wins.
        for (int i = pending.size() - 1; i >= 0; i--) {
            if (pending.get(i).optString("product_id").equals(productId)) {
                return pending.get(i);
            }
        }
        return null;
    }

    synchronized void dropPending(final String productId) {
        // Writes only when a row was actually removed, so dropping an unknown product costs no
        // disk write.
        if (removePending(productId)) {
            save();
        }
    }

    /**
     * Removes at most one row, the newest for the product, and reports whether it did; callers
     * persist the change.
     */
    private boolean removePending(final String productId) {
        for (int i = pending.size() - 1; i >= 0; i--) {
            if (pending.get(i).optString("product_id").equals(productId)) {
                pending.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Persists the hold and retires the pending row in one write. */
    synchronized void hold(final Held record) {
        // A second hold with the same key replaces the earlier record in place. Only the newest
        // pending row for the transaction's product is retired.
        held.put(record.key, record);
        removePending(record.transaction.productId);
        save();
    }

    synchronized boolean isHeld(final String key) {
        return held.containsKey(key);
    }

    synchronized List<Held> held() {
        // Returns a copy, so callers can iterate while hold or answer change the map.
        return new ArrayList<>(held.values());
    }

    /** Releases a held purchase and records its answer with whether it was consumable. */
    synchronized void answer(final Held record, final long now) {
        // The key leaves held and enters answered before the single save, so one write moves it
        // between the two lists.
        held.remove(record.key);
        try {
            answered.put(record.key, new JSONObject()
                    .put("consumable", record.consumable).put("at", now));
        } catch (final JSONException e) {
            throw new IllegalStateException(e);
        }
        save();
    }

    /** Null when the key was never answered, otherwise whether the answered product was consumable. */
    synchronized Boolean answeredConsumable(final String key) {
        final JSONObject record = answered.get(key);
        // A record without the consumable field counts as consumable. The Boolean return lets
        // callers tell a key that was never answered (null) from one that was.
        return record != null ? record.optBoolean("consumable", true) : null;
    }

    /** Drops expired pending checkouts and consumable answers. */
    synchronized void prune(final long now) {
        boolean changed = false;
        for (final Iterator<JSONObject> it = pending.iterator(); it.hasNext(); ) {
            // A row without started_at reads as 0 and is pruned once now passes the TTL. For
            // example, a checkout started at 1,000 is kept at now = 2,592,001,000, where the
            // difference equals the TTL, and is dropped one millisecond later.
            if (now - it.next().optLong("started_at", 0) > PENDING_TTL_MS) {
                it.remove();
                changed = true;
            }
        }
        for (final Iterator<JSONObject> it = answered.values().iterator(); it.hasNext(); ) {
            final JSONObject record = it.next();
            // Non-consumable answers are kept whatever their age.
            if (record.optBoolean("consumable", true)
                    && now - record.optLong("at", 0) > CONSUMABLE_ANSWERED_TTL_MS) {
                it.remove();
                changed = true;
            }
        }
        // When nothing expired, no write is made.
        if (changed) {
            save();
        }
    }

    private void load() {
        final JsonFile.Read persisted = JsonFile.read(file);
        if (persisted.unreadable) {
            SdkLog.e("billing: " + file + " is unreadable, its purchases are lost");
        }
        final JSONObject root = persisted.object;
        if (root == null) {
            return;
        }
        final JSONArray pendingJson = root.optJSONArray("pending");
        for (int i = 0; pendingJson != null && i < pendingJson.length(); i++) {
            final JSONObject row = pendingJson.optJSONObject(i);
            // Rows without a product id are skipped, because pendingFor and removePending match on
            // it.
            if (row != null && !row.optString("product_id").isEmpty()) {
                pending.add(row);
            }
        }
        final JSONArray heldJson = root.optJSONArray("held");
        for (int i = 0; heldJson != null && i < heldJson.length(); i++) {
            final JSONObject row = heldJson.optJSONObject(i);
            final StoreTransaction transaction = row != null
                    ? transaction(row.optJSONObject("transaction")) : null;
            final JSONObject purchase = row != null ? row.optJSONObject("purchase") : null;
            // A row without a usable transaction or purchase is skipped, not fatal to the load,
            // and the next save leaves it out of the file.
            if (transaction == null || purchase == null) {
                SdkLog.e("billing: a held purchase is unreadable, dropped");
                continue;
            }
            final Held record = new Held(purchase, transaction,
                    row.optBoolean("consume"),
                    row.optBoolean("consumable", true),
                    row.optJSONObject("attempt"));
            // The key is recomputed from the transaction, so held rows need no stored key.
            held.put(record.key, record);
        }
        final JSONArray answeredJson = root.optJSONArray("answered");
        for (int i = 0; answeredJson != null && i < answeredJson.length(); i++) {
            final JSONObject row = answeredJson.optJSONObject(i);
            final String key = row != null ? row.optString("key") : "";
            if (!key.isEmpty()) {
                try {
                    // Each answer is rebuilt with only consumable and at, the two fields that
                    // answeredConsumable and prune read.
                    answered.put(key, new JSONObject()
                            .put("consumable", row.optBoolean("consumable", true))
                            .put("at", row.optLong("at", 0)));
                } catch (final JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private boolean save() {
        try {
            // The whole state is rewritten each time, so the file holds a full snapshot, not a log
            // of changes.
            final JSONArray pendingJson = new JSONArray();
            for (final JSONObject row : pending) {
                pendingJson.put(row);
            }
            final JSONArray heldJson = new JSONArray();
            for (final Held record : held.values()) {
                final JSONObject row = new JSONObject()
                        .put("purchase", record.purchase)
                        .put("transaction", json(record.transaction))
                        .put("consume", record.consume)
                        .put("consumable", record.consumable);
                if (record.attempt != null) {
                    row.put("attempt", record.attempt);
                }
                heldJson.put(row);
            }
            final JSONArray answeredJson = new JSONArray();
            for (final Map.Entry<String, JSONObject> entry : answered.entrySet()) {
                answeredJson.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("consumable", entry.getValue().optBoolean("consumable"))
                        .put("at", entry.getValue().optLong("at")));
            }
            JsonFile.write(new JSONObject()
                    .put("pending", pendingJson).put("held", heldJson)
                    .put("answered", answeredJson), file);
            return true;
        } catch (final IOException | JSONException e) {
            // The caller may undo its memory change because the write did not commit.
            SdkLog.e("billing: cannot write " + file + ": " + e);
            return false;
        }
    }

    /** Serializes a transaction for the records file. */
    static JSONObject json(final StoreTransaction transaction) throws JSONException {
        final JSONObject row = new JSONObject()
                .put("provider", transaction.provider)
                .put("transaction_id", transaction.transactionId)
                .put("product_id", transaction.productId)
                .put("receipt", transaction.receipt);
        // A null account token is left out, and transaction() reads a missing field back as null.
        if (transaction.accountToken != null) {
            row.put("account_token", transaction.accountToken);
        }
        return row;
    }

    static StoreTransaction transaction(final JSONObject row) {
        // Provider and transaction id form the key, so a row missing either yields null, which
        // load treats as unreadable.
        if (row == null || row.optString("provider").isEmpty() || row.optString("transaction_id").isEmpty()) {
            return null;
        }
        return new StoreTransaction(
                row.optString("provider"), row.optString("transaction_id"),
                row.optString("product_id"),
                row.isNull("account_token") ? null : row.optString("account_token", null),
                row.optJSONObject("receipt"));
    }
}

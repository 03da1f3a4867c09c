/*
 * Immutable record of one store transaction with provider, ids, account token and receipt; a null
 * receipt is replaced by an empty JSONObject, so receipt is never null.
 */
package tech.galdelin.sdk.core;

import org.json.JSONObject;

public final class StoreTransaction {

    public final String provider;

    public final String transactionId;

    public final String productId;

    public final String accountToken;

    public final JSONObject receipt;

    public StoreTransaction(String provider, String transactionId, String productId,
                            String accountToken, JSONObject receipt) {
        this.provider = provider;
        this.transactionId = transactionId;
        this.productId = productId;
        this.accountToken = accountToken;
        this.receipt = receipt != null ? receipt : new JSONObject();
    }
}

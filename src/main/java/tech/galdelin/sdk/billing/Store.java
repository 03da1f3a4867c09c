package tech.galdelin.sdk.billing;

import android.app.Activity;

import java.util.List;
import java.util.Map;

import tech.galdelin.sdk.core.BillingPort;
import tech.galdelin.sdk.core.StoreProduct;
import tech.galdelin.sdk.core.StoreTransaction;

/**
 * The SDK's store port: the parts of a billing library the purchase flow needs.
 */
interface Store {

    /** The provider name of this store. */
    String provider();

    /** Run the purchase flow for one purchase option. */
    void purchase(Activity activity, String productId, String purchaseOptionId, String accountToken,
            BillingPort.Callback<BillingPort.PurchaseResult> callback);

    /** Consume or acknowledge the transaction in the store. */
    void finish(StoreTransaction transaction, boolean consume);

    /** The transactions not finished yet. */
    void unfinished(BillingPort.Callback<List<StoreTransaction>> callback);

    /** The products for the given ids. */
    void products(List<String> productIds, BillingPort.Callback<Map<String, StoreProduct>> callback);

    /** Subscribe to transaction updates from the store. */
    void updates(BillingPort.Callback<StoreTransaction> callback);

}

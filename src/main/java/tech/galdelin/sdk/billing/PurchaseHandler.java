package tech.galdelin.sdk.billing;

/**
 * Completion is signalled through done, so handling may finish after onPurchase returns.
 */
public interface PurchaseHandler {
    /**
     * Handles a purchase of the given product and calls {@code done.done()} once it is handled.
     *
     * @param productId product id of the purchase
     * @param done      callback to invoke once the purchase has been handled
     */
    void onPurchase(String productId, PurchaseDone done);
}

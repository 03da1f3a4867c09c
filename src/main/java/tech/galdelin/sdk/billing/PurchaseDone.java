package tech.galdelin.sdk.billing;

/**
 * Passed to PurchaseHandler.onPurchase, which calls it once handling is finished.
 */
public interface PurchaseDone {
    /** Signals that the purchase has been handled. */
    void done();
}

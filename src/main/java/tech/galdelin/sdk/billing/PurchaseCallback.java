package tech.galdelin.sdk.billing;

/**
 * Has one method, so a lambda or method reference can implement it.
 */
public interface PurchaseCallback {
    /** Receives the result of a purchase. */
    void onResult(String result);
}

/*
 * Immutable product as the store lists it: id, display price text, numeric amount and currency.
 */
package tech.galdelin.sdk.core;

public final class StoreProduct {

    public final String id;

    public final String displayPrice;

    public final double amount;

    public final String currency;

    public StoreProduct(String id, String displayPrice, double amount, String currency) {
        this.id = id;
        this.displayPrice = displayPrice;
        this.amount = amount;
        this.currency = currency;
    }
}

package tech.galdelin.sdk.core;

import android.app.Activity;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Port between the core and a store's billing library: a port implements product lookup, purchase,
 * validation and finishing of transactions, and the core drives them without knowing the store.
 */
public interface BillingPort {

    String ACK_CLIENT = "client";
    String ACK_SERVER = "server";

    /** The store of this implementation. */
    String store();

    /** The source of the purchase; defaults to {@link #store()}. */
    default String provider() { return store(); }

    /** Looks up the given products in the store. */
    void products(List<String> productIds, Callback<Map<String, StoreProduct>> done);

    /** Validates a transaction and reports the answer; the transaction stays unfinished until {@link #finish}. */
    void validate(StoreTransaction transaction, JSONObject context, String userId,
                  String ack, Callback<ValidationResult> done);

    /** Acknowledges or consumes a transaction. */
    void finish(StoreTransaction transaction, boolean consume);

    /** Re-delivers the unfinished transactions of past sessions. */
    void recover();

    /** Registers (non-null) or removes (null) the checkout handler. */
    void setCheckoutHandler(CheckoutHandler handler);

    /** Handler for transactions that belong to a checkout rather than to an open purchase. */
    interface CheckoutHandler {
        boolean claims(StoreTransaction transaction);

        void handle(StoreTransaction transaction);
    }

    /** Starts a store purchase for the given product. */
    void purchase(Activity activity, String productId, String purchaseOptionId, String accountToken,
                  Callback<PurchaseResult> done);

    /** Outcome of a purchase flow. */
    final class PurchaseResult {
        public enum Kind { PURCHASED, CANCELLED, PENDING, FAILED }

        public final Kind kind;
        /** Only {@link Kind#PURCHASED} has it. */
        public final StoreTransaction transaction;
        /** Optional for {@link Kind#FAILED}. */
        public final String message;
        /** Reason of a failure, {@link #STORE_ERROR} when none is given. */
        public final String reason;

        /**
         * Private, so results come only from the factories: only PURCHASED carries a transaction
         * and only FAILED carries a reason.
         */
        private PurchaseResult(Kind kind, StoreTransaction transaction, String message, String reason) {
            this.kind = kind;
            this.transaction = transaction;
            this.message = message;
            this.reason = reason;
        }

        public static PurchaseResult purchased(StoreTransaction transaction) {
            return new PurchaseResult(Kind.PURCHASED, transaction, null, null);
        }

        public static PurchaseResult cancelled() {
            return new PurchaseResult(Kind.CANCELLED, null, null, null);
        }

        public static PurchaseResult pending() {
            return new PurchaseResult(Kind.PENDING, null, null, null);
        }

        public static PurchaseResult failed(String message) {
            return failed(message, STORE_ERROR);
        }

        public static PurchaseResult failed(String message, String reason) {
            // A null or empty reason becomes STORE_ERROR, so a FAILED result always has a reason.
            return new PurchaseResult(Kind.FAILED, null, message, reason == null || reason.isEmpty() ? STORE_ERROR : reason);
        }

        public static final String ALREADY_OWNED = "already_owned";
        public static final String STORE_ERROR = "store_error";
    }

    /** Answer of a validation, or the request to retry it later. */
    final class ValidationResult {
        /**
         * Set only by retryLater(), which leaves status and checkoutId null and consume false.
         */
        public final boolean retryLater;
        public final String status;
        public final String checkoutId;
        public final boolean consume;

        private ValidationResult(boolean retryLater, String status, String checkoutId, boolean consume) {
            this.retryLater = retryLater;
            this.status = status;
            this.checkoutId = checkoutId;
            this.consume = consume;
        }

        /**
         * status and checkoutId are kept as given; null is not replaced.
         */
        public static ValidationResult answered(String status, String checkoutId, boolean consume) {
            return new ValidationResult(false, status, checkoutId, consume);
        }

        public static ValidationResult retryLater() {
            return new ValidationResult(true, null, null, false);
        }
    }

    /**
     * One abstract method, so a lambda can implement it.
     */
    interface Callback<T> {
        void done(T value);
    }
}

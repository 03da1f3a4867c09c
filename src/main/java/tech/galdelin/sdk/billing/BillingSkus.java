package tech.galdelin.sdk.billing;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The {@code billing} config section: SKUs keyed by their ids. Each SKU entry
 * may carry {@code product_type}, {@code external}, {@code retired} and
 * {@code listings}, a map from store to {@code product_id} and
 * {@code purchase_option_id}.
 */
final class BillingSkus {

    /** An empty config: no SKUs. */
    static final BillingSkus EMPTY = new BillingSkus(Collections.<String, Sku>emptyMap());

    private final Map<String, Sku> skus;

    private BillingSkus(Map<String, Sku> skus) {
        this.skus = skus;
    }

    /**
     * Parse the {@code billing} section (a missing section or {@code skus}
     * object parses to {@link #EMPTY}). Parsing is tolerant: entries that are
     * not objects and listings without a product id are skipped.
     */
    static BillingSkus parse(JSONObject section) {
        // A missing section or a missing skus object gives the shared EMPTY.
        JSONObject root = section == null ? null : section.optJSONObject("skus");
        if (root == null) return EMPTY;
        Map<String, Sku> parsed = new HashMap<>();
        Iterator<String> names = root.keys();
        while (names.hasNext()) {
            String id = names.next();
            JSONObject entry = root.optJSONObject(id);
            if (entry == null) continue;
            Map<String, Listing> listings = new HashMap<>();
            JSONObject jsonListings = entry.optJSONObject("listings");
            if (jsonListings != null) {
                Iterator<String> providers = jsonListings.keys();
                while (providers.hasNext()) {
                    String provider = providers.next();
                    JSONObject jsonListing = jsonListings.optJSONObject(provider);
                    // A listing that is not an object reads as an empty product id and is skipped.
                    String productId = jsonListing == null
                            ? "" : jsonListing.optString("product_id");
                    if (productId.isEmpty()) continue;
                    // An empty purchase option id is stored as null.
                    String optionId = jsonListing.optString("purchase_option_id");
                    listings.put(provider, new Listing(productId, optionId.isEmpty() ? null : optionId));
                }
            }
            // Any product_type other than "non_consumable", a missing one included, makes the SKU
            // consumable.
            parsed.put(id, new Sku(
                    id,
                    !"non_consumable".equals(entry.optString("product_type")),
                    entry.optBoolean("external", false),
                    entry.optBoolean("retired", false),
                    listings));
        }
        return new BillingSkus(parsed);
    }

    /** The descriptive SKU, or null when it is not configured. */
    Sku get(String sku) {
        // A null id finds nothing.
        return sku == null ? null : skus.get(sku);
    }

    /**
     * The SKU sold as {@code productId} in {@code provider}'s store, or null
     * when none is.
     */
    Sku byProduct(String provider, String productId) {
        if (productId == null) return null;
        // A linear scan in HashMap order. If two SKUs list the same product for one provider,
        // which one is returned is unspecified.
        for (Sku candidate : skus.values()) {
            Listing listing = candidate.listings.get(provider);
            if (listing != null && productId.equals(listing.productId)) return candidate;
        }
        return null;
    }

    /** One descriptive SKU. */
    static final class Sku {

        final String id;

        /** False only when the product type is {@code non_consumable}. */
        final boolean consumable;

        /** Developer-managed on the provider's store: routing leaves it alone. */
        final boolean external;

        /** Marked retired in the config. */
        final boolean retired;

        final Map<String, Listing> listings;

        Sku(String id, boolean consumable, boolean external, boolean retired,
            Map<String, Listing> listings) {
            this.id = id;
            this.consumable = consumable;
            this.external = external;
            this.retired = retired;
            // The listings are exposed read-only.
            this.listings = Collections.unmodifiableMap(listings);
        }
    }

    /** One provider's fragment of an SKU. */
    static final class Listing {

        final String productId;

        /** The configured purchase option; null when none is configured. */
        final String purchaseOptionId;

        Listing(String productId, String purchaseOptionId) {
            this.productId = productId;
            this.purchaseOptionId = purchaseOptionId;
        }
    }
}

package tech.galdelin.sdk.billing;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store product of a purchase's receipt data: the signed {@code productId} of an
 * App Store JWS, otherwise the {@code product_id} field.
 */
final class ReceiptProduct {

    /**
     * No instances; only static helpers.
     */
    private ReceiptProduct() {}

    /**
     * The product for receipt {@code data} of the given {@code provider}: for {@code app_store}
     * the JWS payload's {@code productId}, otherwise the {@code product_id} field. Null when
     * none is present.
     */
    static String of(final String provider, final JSONObject data) {
        if (data == null) {
            return null;
        }
        try {
            // A null or empty provider falls back to the provider named inside the data.
            final String kind = provider == null || provider.isEmpty()
                    ? data.optString("provider") : provider;
            // App Store data is read only through the JWS; its product_id field is never
            // consulted.
            if ("app_store".equals(kind)) {
                return jwsProductId(data.optString("signed_transaction"));
            }
            final String product = data.optString("product_id");
            return product.isEmpty() ? null : product;
        } catch (final RuntimeException e) {
            return null;
        }
    }

    /** The {@code productId} claim of a compact JWS, without verifying it. */
    static String jwsProductId(final String signedTransaction) {
        if (signedTransaction == null) {
            return null;
        }
        // The -1 limit keeps trailing empty parts, so "a.b." counts as three parts and is
        // accepted, while "a.b" is not.
        final String[] parts = signedTransaction.split("\\.", -1);
        if (parts.length != 3) {
            return null;
        }
        // Only the payload is decoded; the signature is not checked.
        final byte[] payload = base64Url(parts[1]);
        if (payload == null) {
            return null;
        }
        try {
            final String product = new JSONObject(new String(payload, "UTF-8"))
                    .optString("productId");
            return product.isEmpty() ? null : product;
        } catch (final JSONException | UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Decodes base64url (the standard alphabet is accepted too), stopping at padding.
     * Null on invalid input.
     */
    static byte[] base64Url(final String data) {
        final ByteArrayOutputStream out =
                new ByteArrayOutputStream(data.length() * 3 / 4 + 3);
        int accumulator = 0;
        int bits = 0;
        for (int i = 0; i < data.length(); i++) {
            final char ch = data.charAt(i);
            final int value;
            if (ch >= 'A' && ch <= 'Z') {
                value = ch - 'A';
            } else if (ch >= 'a' && ch <= 'z') {
                value = ch - 'a' + 26;
            } else if (ch >= '0' && ch <= '9') {
                value = ch - '0' + 52;
            } else if (ch == '-' || ch == '+') {
                value = 62;
            } else if (ch == '_' || ch == '/') {
                value = 63;
            } else if (ch == '=') {
                // Anything after the first '=' is ignored.
                break;
            } else {
                return null;
            }
            // At most 13 unread bits are pending. Older bits pushed out of the int are masked off
            // by 0xFF, so overflow does not matter.
            accumulator = (accumulator << 6) | value;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((accumulator >> bits) & 0xFF);
            }
        }
        // Leftover bits under 8 are dropped, so 3 characters carry 18 bits and give 2 bytes.
        return out.toByteArray();
    }
}

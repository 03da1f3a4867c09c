/*
 * Static bridge to one Source, which can be set or replaced at any time. Each call reads the
 * volatile field once and skips the source when none is set or the input is null or empty. Empty
 * strings from the source become null, and runtime exceptions from it are logged and swallowed,
 * with null returned where a value is expected.
 */
package tech.galdelin.sdk.core;

public final class PurchaseAttempts {

    public interface Source {

        String[] open(String productId);

        String view(String placement);

        void end(String productId, String attemptId);
    }

    /**
     * Volatile so a source set on one thread is seen by calls on others; null turns every call
     * into a no-op.
     */
    private static volatile Source source;

    private PurchaseAttempts() {}

    public static void setSource(Source s) {
        source = s;
    }

    public static String[] open(String productId) {
        Source s = source;
        if (s == null || productId == null || productId.isEmpty()) return null;
        try {
            String[] pair = s.open(productId);
            // The first element must be non-empty or the whole result is null; the second becomes
            // null when missing or empty, so callers get either a two-element array or null.
            if (pair == null || pair.length == 0 || pair[0] == null
                    || pair[0].isEmpty()) {
                return null;
            }
            return new String[] {
                    pair[0],
                    pair.length > 1 && pair[1] != null && !pair[1].isEmpty()
                            ? pair[1] : null
            };
        } catch (RuntimeException e) {
            SdkLog.e("purchase attempts: open failed: " + e);
            return null;
        }
    }

    public static String view(String placement) {
        Source s = source;
        if (s == null || placement == null || placement.isEmpty()) return null;
        try {
            String v = s.view(placement);
            return v == null || v.isEmpty() ? null : v;
        } catch (RuntimeException e) {
            SdkLog.e("purchase attempts: view failed: " + e);
            return null;
        }
    }

    public static void end(String productId, String attemptId) {
        Source s = source;
        // Without an attempt id there is nothing to end, so the source is not called.
        if (s == null || productId == null || productId.isEmpty() || attemptId == null) return;
        try {
            s.end(productId, attemptId);
        } catch (RuntimeException e) {
            SdkLog.e("purchase attempts: end failed: " + e);
        }
    }
}

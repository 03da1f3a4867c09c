package tech.galdelin.sdk.core;

/**
 * Static bridge to an optional Source. Without one, every call returns null or does nothing.
 * Source exceptions are logged, never thrown.
 */
public final class PurchaseAttempts {

    public interface Source {

        String[] open(String pickId);

        String view(String pickId);

        void end(String pickId, String dismiss);
    }

    private static volatile Source source;

    private PurchaseAttempts() {}

    public static void setSource(Source s) {
        source = s;
    }

    public static String[] open(String pickId) {
        Source s = source;
        if (s == null || pickId == null || pickId.isEmpty()) return null;
        try {
            String[] pair = s.open(pickId);
            if (pair == null || pair.length == 0 || pair[0] == null
                    || pair[0].isEmpty()) {
                return null;
            }
            // Always two entries: the first is non-empty, the second is non-empty or null.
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

    public static String view(String pickId) {
        Source s = source;
        if (s == null || pickId == null || pickId.isEmpty()) return null;
        try {
            String v = s.view(pickId);
            return v == null || v.isEmpty() ? null : v;
        } catch (RuntimeException e) {
            SdkLog.e("purchase attempts: view failed: " + e);
            return null;
        }
    }

    public static void end(String pickId, String reason) {
        Source s = source;
        // A null reason means nothing to report, so the source is not called.
        if (s == null || pickId == null || pickId.isEmpty() || reason == null) return;
        try {
            s.end(pickId, reason);
        } catch (RuntimeException e) {
            SdkLog.e("purchase attempts: end failed: " + e);
        }
    }
}

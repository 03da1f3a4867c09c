package tech.galdelin.sdk.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for attribution data: the host passes the AppsFlyer conversion data, which is mapped
 * and handed to {@link LinkedIds#setAttribution}.
 */
public final class Attribution {

    private Attribution() { }

    /**
     * Takes the AppsFlyer conversion data as one JSON object string. The mapping to the prefixed keys
     * happens in the core. Empty, missing or broken data is logged and dropped; no error escapes.
     */
    public static void setAppsFlyerConversionData(String conversionDataJson) {
        try {
            if (conversionDataJson == null || conversionDataJson.isEmpty()) {
                SdkLog.e("setAppsFlyerConversionData: no data, dropped");
                return;
            }
            JSONObject conversionData;
            try {
                conversionData = new JSONObject(conversionDataJson);
            } catch (JSONException e) {
                SdkLog.e("setAppsFlyerConversionData: not a JSON object, dropped: " + e);
                return;
            }
            // The mapped object may be empty, e.g. for "{}" or an object with only unknown keys,
            // and is still handed on.
            LinkedIds.get().setAttribution(AppsFlyerConversion.map(conversionData));
        } catch (Throwable t) {
            // Catches Throwable, so no error from the mapping or from LinkedIds reaches the host.
            SdkLog.e("setAppsFlyerConversionData failed: " + t);
        }
    }
}

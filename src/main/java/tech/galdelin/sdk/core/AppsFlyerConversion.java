package tech.galdelin.sdk.core;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps the AppsFlyer conversion data to flat {@code appsflyer.*} keys. It is a whitelist: only the
 * known conversion fields come through, under their canonical keys; anything else is left out. A
 * missing field is skipped, never defaulted, and neither a field that is not a scalar nor an
 * unrecognized {@code af_status} breaks the mapping.
 */
final class AppsFlyerConversion {

    /** Output key, AppsFlyer key, fallback AppsFlyer key (or null). */
    private static final String[][] STRINGS = {
            {"appsflyer.media_source", "media_source", null},
            {"appsflyer.campaign", "campaign", null},
            {"appsflyer.campaign_id", "campaign_id", "af_c_id"},
            {"appsflyer.adset", "adset", "af_adset"},
            {"appsflyer.adset_id", "adset_id", "af_adset_id"},
            {"appsflyer.ad", "af_ad", null},
            {"appsflyer.ad_id", "af_ad_id", null},
            {"appsflyer.channel", "af_channel", null},
            {"appsflyer.site_id", "af_siteid", null}
    };

    private static final String[] INSTALL_TIME_FORMATS =
            {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss"};

    private AppsFlyerConversion() { }

    /** The flat {@code appsflyer.*} keys for one conversion payload; fields AppsFlyer did not send stay out. */
    static JSONObject map(JSONObject data) {
        JSONObject out = new JSONObject();
        if (data == null) return out;

        try {
            for (String[] mapping : STRINGS) {
                String value = text(data, mapping[1]);
                // The fallback key is read only when the primary is absent or empty, e.g. no
                // campaign_id but af_c_id "42" gives appsflyer.campaign_id "42".
                if (value == null && mapping[2] != null) value = text(data, mapping[2]);
                if (value != null) out.put(mapping[0], value);
            }

            String status = text(data, "af_status");
            if (status != null) {
                String mapped = status(status);
                if (mapped != null) out.put("appsflyer.status", mapped);
                else SdkLog.w("attribution: unknown af_status '" + status + "' left out");
            }

            String installTime = text(data, "install_time");
            if (installTime != null) {
                String normalized = installTime(installTime);
                if (normalized != null) out.put("appsflyer.install_time", normalized);
                else SdkLog.w("attribution: unparsable install_time '" + installTime + "' left out");
            }

            Object retargeting = present(data, "is_retargeting");
            if (retargeting != null) {
                // Only boolean true or the string "true" in any case map to true; any other
                // present value, such as 1 or "yes", maps to false.
                out.put("appsflyer.is_retargeting",
                        Boolean.TRUE.equals(retargeting)
                                || (retargeting instanceof String
                                    && "true".equalsIgnoreCase((String) retargeting)));
            }
        } catch (JSONException e) {
            // Keys put before the failure stay in the returned object.
            SdkLog.e("attribution: cannot map the conversion data: " + e);
        }
        return out;
    }

    private static Object present(JSONObject data, String key) {
        Object value = data.opt(key);
        if (value == null || value == JSONObject.NULL) return null;
        // An empty string and the literal "null" count as absent.
        if (value instanceof String && (((String) value).isEmpty() || "null".equals(value))) return null;
        return value;
    }

    private static String text(JSONObject data, String key) {
        Object value = present(data, key);
        if (value == null) return null;
        if (value instanceof String) return (String) value;
        if (value instanceof Boolean) return value.toString();
        if (value instanceof Number) {
            try {
                // Numbers become their JSON text, e.g. 42 gives "42", so numeric ids come out as
                // strings.
                return JSONObject.numberToString((Number) value);
            } catch (JSONException unreachable) {
                return null;
            }
        }
        SdkLog.w("attribution: " + key + " is not a string, number or bool, left out");
        return null;
    }

    private static String status(String status) {
        if ("organic".equalsIgnoreCase(status)) return "organic";
        if ("non-organic".equalsIgnoreCase(status) || "non_organic".equalsIgnoreCase(status)) {
            return "non_organic";
        }
        return null;
    }

    /**
     * Parses install_time as UTC with one of the known formats and writes it as ISO 8601; null when
     * no format matches the whole string.
     */
    private static String installTime(String raw) {
        SimpleDateFormat out = null;
        TimeZone utc = TimeZone.getTimeZone("UTC");

        for (String pattern : INSTALL_TIME_FORMATS) {
            // A new formatter for each call, since SimpleDateFormat keeps state while parsing;
            // this keeps map usable from any thread.
            SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.US);
            in.setTimeZone(utc);
            // Not lenient, so out-of-range fields such as month 13 fail instead of rolling over.
            in.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = in.parse(raw, position);
            // A partial match is rejected: a value without milliseconds fails the first pattern
            // and is taken by the second.
            if (date == null || position.getIndex() != raw.length()) continue;

            if (out == null) {
                out = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                out.setTimeZone(utc);
            }
            return out.format(date);
        }
        return null;
    }
}

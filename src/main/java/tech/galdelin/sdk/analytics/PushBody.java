/*
 * Wraps a burst of events and a send timestamp into one JSON payload and returns it
 * gzip-compressed, ready for the transport.
 */
package tech.galdelin.sdk.analytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Encodes one push burst as a gzipped JSON body. */
final class PushBody {

    private PushBody() {
    }

    /**
     * Serialises {@code events} into {@code {"sent_at": <rfc3339>, "events": [...]}} and wraps it
     * in gzip.
     */
    static byte[] gzip(List<JSONObject> events, long nowMillis) {
        JSONArray array = new JSONArray();
        for (JSONObject event : events) {
            array.put(event);
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("sent_at", Rfc3339.dateTime(nowMillis));
            payload.put("events", array);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(buffer)) {
                gzip.write(payload.toString().getBytes("UTF-8"));
            }
            // The gzip stream is closed before this read, so its trailer is already in the buffer.
            return buffer.toByteArray();
        } catch (JSONException | IOException error) {
            // Rethrown unchecked so the sender's RuntimeException handler drops the burst rather
            // than retrying it.
            throw new IllegalStateException(error);
        }
    }
}

package tech.galdelin.sdk.analytics;

import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds events with their mandatory base properties. */
final class EventFactory {

    /** Source of the current time. */
    interface Clock {
        long nowMillis();
    }

    /** The identity values read at enqueue time. */
    interface Identity {
        String userId();

        String appVersion();

        /** The config id of the active source, or null if not yet resolved. */
        String configId();
    }

    private final Identity identity;
    private final CommonColumns columns;
    private final Random random;

    EventFactory(Identity identity, CommonColumns columns, Random random) {
        this.identity = identity;
        this.columns = columns;
        this.random = random;
    }

    /** Builds one event now; {@code properties} rides along only when non-empty. */
    JSONObject create(String eventType, JSONObject properties, long nowMillis) {
        JSONObject event = new JSONObject();
        try {
            // Common columns go first so the base columns below overwrite any clash.
            for (Map.Entry<String, Object> column : columns.snapshot().entrySet()) {
                event.put(column.getKey(), column.getValue());
            }
            // The id comes from the event's own creation time, not the send time.
            event.put("event_id", Uuid7.next(nowMillis, random));
            event.put("event_type", eventType);
            event.put("timestamp", Rfc3339.dateTime(nowMillis));
            String userId = identity.userId();
            if (userId != null) {
                // A null user id is filled in by the sender at push time.
                event.put("user_id", userId);
            } else {
                // A common column must not supply the user id.
                event.remove("user_id");
            }
            event.put("platform", "android");
            // With org.json, putting a null value removes the key, so a null app version leaves no
            // app_version field.
            event.put("app_version", identity.appVersion());
            String configId = identity.configId();
            if (configId != null) {
                event.put("config_id", configId);
            } else {
                // A common column must not supply the config id either.
                event.remove("config_id");
            }
            // An empty properties object is omitted rather than sent as {}.
            if (properties != null && properties.length() > 0) {
                event.put("properties", properties);
            }
            return event;
        } catch (JSONException error) {
            // Invalid values, for example a non-finite number in a common column, fail the track
            // call on the caller's thread.
            throw new IllegalStateException(error);
        }
    }
}

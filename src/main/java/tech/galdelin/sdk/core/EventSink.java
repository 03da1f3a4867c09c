package tech.galdelin.sdk.core;

import org.json.JSONObject;

/**
 * Where events get written.
 */
public interface EventSink {

    /** Records one event: name and raw object props. */
    void track(String eventName, JSONObject props);

    /**
     * Records one event observed at {@code occurredAt} (Unix epoch milliseconds). The default
     * ignores the moment and delegates to {@link #track(String, JSONObject)}.
     */
    default void track(String eventName, JSONObject props, long occurredAt) {
        // An implementation that keeps the event moment must override this, because the default
        // drops occurredAt.
        track(eventName, props);
    }
}

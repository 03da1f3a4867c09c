package tech.galdelin.sdk.analytics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import tech.galdelin.sdk.core.SdkLog;

/**
 * Bounded in-memory FIFO of completed events. Adding beyond the capacity drops the oldest event,
 * so a long offline spell cannot grow the heap or the disk file without limit.
 */
final class EventQueue {

    /**
     * Must be at least 1. With 0, add would call removeFirst on an empty deque and throw.
     */
    private final int capacity;
    private final ArrayDeque<JSONObject> events = new ArrayDeque<>();

    /** True while the trailing adds all hit a full queue; one warning per overflow episode. */
    private boolean overflowing;

    EventQueue(int capacity) {
        this.capacity = capacity;
    }

    /** Enqueues at the tail, dropping the oldest event if the queue is full. */
    void add(JSONObject event) {
        // When full, exactly one event is removed per add, so the size stays at capacity.
        if (events.size() >= capacity) {
            events.removeFirst();
            if (!overflowing) {
                overflowing = true;
                SdkLog.w("Analytics queue is full (" + capacity + " events), dropping the oldest events");
            }
        } else {
            // Any add that finds room ends the overflow episode, so the next overflow warns again.
            overflowing = false;
        }
        events.addLast(event);
    }

    /**
     * Restores a persisted backlog to the front, preserving its order ahead of everything tracked
     * since construction (the file holds the older events).
     */
    void addAllFirst(List<JSONObject> restored) {
        // Walking backwards with addFirst keeps the restored order. Restoring [a, b, c] in front
        // of [x] gives [a, b, c, x].
        for (int i = restored.size() - 1; i >= 0; i--) {
            events.addFirst(restored.get(i));
        }
        // On overflow the oldest events, at the front, are the ones dropped.
        int excess = events.size() - capacity;
        // Example: with 9,990 events in memory and 30 restored, excess is 20, and the 20 oldest
        // restored events go.
        if (excess > 0) {
            for (int i = 0; i < excess; i++) {
                events.removeFirst();
            }
            SdkLog.w("Analytics queue is full (" + capacity + " events), dropped " + excess
                    + " oldest events");
        }
    }

    /** Returns at most {@code max} events from the head, oldest first, without removing them. */
    List<JSONObject> head(int max) {
        // Capping the initial size avoids a large allocation when max exceeds the queue length.
        List<JSONObject> result = new ArrayList<>(Math.min(max, events.size()));
        Iterator<JSONObject> iterator = events.iterator();
        while (result.size() < max && iterator.hasNext()) {
            // The returned list shares the queued objects, so the sender's user_id edits land in
            // the queue itself.
            result.add(iterator.next());
        }
        return result;
    }

    /** Removes up to {@code count} events from the head. */
    void removeHead(int count) {
        // Stops at empty, so a count above the size is harmless.
        for (int i = 0; i < count && !events.isEmpty(); i++) {
            events.removeFirst();
        }
    }

    int size() {
        return events.size();
    }

    /** Returns a copy of every queued event, oldest first, for persisting. */
    List<JSONObject> snapshot() {
        // A new list, but the event objects are the queued ones.
        return new ArrayList<>(events);
    }
}

package tech.galdelin.sdk.core;

import org.json.JSONObject;

/**
 * The built-in {@code app_open} / {@code app_background} / {@code app_install} / {@code heartbeat}
 * events.
 *
 * <ul>
 *   <li>a foreground transition fires {@code app_open}: {@code cold} is true for the first one of
 *       the process and false afterwards;</li>
 *   <li>the first foreground without the install marker fires {@code app_install} and writes the
 *       marker;</li>
 *   <li>a background transition fires {@code app_background} with the foreground time of the
 *       session just ended, measured on the monotonic clock;</li>
 *   <li>while in the foreground a {@code heartbeat} fires every {@value #HEARTBEAT_MILLIS} ms; it
 *       stops on every background and starts again on the next foreground.</li>
 * </ul>
 *
 * Every event is stamped with its own moment of observation.
 */
final class LifecycleEvents implements ForegroundListener {

    /** The heartbeat cadence while in the foreground. */
    static final long HEARTBEAT_MILLIS = 60_000L;

    private final Sink sink;
    private final Clock wall;
    private final Clock monotonic;
    private final Timer timer;
    private final Marker marker;

    private boolean opened;
    private boolean markerChecked;
    private boolean inForeground;
    private long openedAtMonotonic;
    private int generation;
    private Runnable cancelHeartbeat;

    LifecycleEvents(Sink sink, Clock wall, Clock monotonic, Timer timer, Marker marker) {
        this.sink = sink;
        this.wall = wall;
        this.monotonic = monotonic;
        this.timer = timer;
        this.marker = marker;
    }

    @Override
    public synchronized void onForeground() {
        try {
            if (inForeground) {
                return;
            }
            inForeground = true;
            // Every transition bumps the generation, and a heartbeat scheduled under an older one
            // does nothing.
            generation++;
            long now = wall.millis();
            // The monotonic clock keeps foreground_ms unaffected by wall-clock changes.
            openedAtMonotonic = monotonic.millis();
            // The open is stamped one ms after a fresh install so it sorts strictly after it.
            boolean freshInstall = checkInstall(now);
            // With now = 1000, app_install is stamped 1000 and app_open 1001.
            long openAt = freshInstall ? now + 1 : now;
            boolean cold = !opened;
            opened = true;
            track("app_open", new JSONObject().put("cold", cold), openAt);
            scheduleHeartbeat(generation);
        } catch (Throwable e) {
            SdkLog.e("lifecycle: foreground failed: " + e);
        }
    }

    @Override
    public synchronized void onBackground() {
        try {
            if (!inForeground) {
                return;
            }
            inForeground = false;
            // Invalidates the pending heartbeat: a callback already waiting on the lock sees the
            // changed generation and does nothing.
            generation++;
            if (cancelHeartbeat != null) {
                cancelHeartbeat.run();
                cancelHeartbeat = null;
            }
            // A negative difference is clamped to 0.
            long foregroundMs = Math.max(0, monotonic.millis() - openedAtMonotonic);
            track("app_background", new JSONObject().put("foreground_ms", foregroundMs),
                    wall.millis());
        } catch (Throwable e) {
            SdkLog.e("lifecycle: background failed: " + e);
        }
    }

    /** The marker is consulted at most once per process; an unavailable marker means no event. */
    private boolean checkInstall(long now) {
        if (markerChecked) {
            return false;
        }
        boolean fresh;
        try {
            if (!marker.available()) {
                // Retried on the next foreground instead of consuming the one-time check.
                return false;
            }
            // Set before exists(), so an exists() that throws still uses up the check and this
            // process fires no app_install.
            markerChecked = true;
            fresh = !marker.exists();
        } catch (Throwable e) {
            SdkLog.e("lifecycle: cannot check the install marker: " + e);
            return false;
        }
        if (!fresh) {
            return false;
        }
        // The event is tracked before the marker is written. If the write fails, the next process
        // fires app_install again.
        track("app_install", null, now);
        try {
            marker.write();
        } catch (Throwable e) {
            SdkLog.e("lifecycle: cannot write the install marker: " + e);
        }
        return true;
    }

    private void scheduleHeartbeat(int forGeneration) {
        cancelHeartbeat = timer.schedule(new Runnable() {
            // The callback enters the synchronized heartbeat(), so it waits while a transition
            // holds the lock.
            @Override
            public void run() {
                heartbeat(forGeneration);
            }
        }, HEARTBEAT_MILLIS);
    }

    private synchronized void heartbeat(int forGeneration) {
        try {
            if (!inForeground || forGeneration != generation) {
                // A stale beat: no rescheduling, the next app_open starts a fresh chain.
                return;
            }
            track("heartbeat", null, wall.millis());
            // Each beat schedules the next one-shot call 60 s later and replaces the cancel
            // handle.
            scheduleHeartbeat(forGeneration);
        } catch (Throwable e) {
            SdkLog.e("lifecycle: heartbeat failed: " + e);
        }
    }

    private void track(String eventName, JSONObject props, long occurredAt) {
        try {
            sink.track(eventName, props, occurredAt);
        } catch (Throwable e) {
            SdkLog.e("lifecycle: event '" + eventName + "' dropped: " + e);
        }
    }

    /** Where the events are delivered. */
    interface Sink {
        void track(String eventName, JSONObject props, long occurredAt);
    }

    /** A clock in milliseconds. */
    interface Clock {
        long millis();
    }

    /** One-shot delayed calls. */
    interface Timer {
        /** Runs the task after the delay; running the returned runnable cancels it. */
        Runnable schedule(Runnable task, long delayMillis);
    }

    /** The {@code app_install} presence marker. */
    interface Marker {
        /** Whether a previous run already recorded the install. */
        boolean exists();

        /** Persists the presence marker. */
        void write();

        /** Whether the marker can be consulted at all. */
        boolean available();
    }
}

package tech.galdelin.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts started activities to report whether the app is in the foreground. Fires the listeners only
 * on the zero/non-zero edges, so an activity change (which runs stopped-then-started back to back)
 * reports no phantom background.
 *
 * A counter can be seeded as foreground: until the first start is seen it reports foreground, and a
 * stop that arrives while the count is zero retires the seed and fires one background edge. The seed
 * stands for an activity already started, so another activity's first start counts it too.
 */
final class ActivityCounter implements Application.ActivityLifecycleCallbacks {
    /**
     * Copy-on-write, so a listener can be added while an edge is being fired without breaking the
     * loop.
     */
    private final List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();

    private volatile int count;
    private volatile boolean seeded;
    private volatile boolean sawStart;
    /** The activity the seed stands for, until the first start or stop; its own start retires the seed. */
    private volatile Activity seedActivity;

    ActivityCounter(boolean seededForeground) {
        seeded = seededForeground;
    }

    ActivityCounter(Activity seed) {
        this(seed != null);
        seedActivity = seed;
    }

    ActivityCounter() {
        this(false);
    }

    void addListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    /** True while an activity is started, or while the seed holds and no start has been seen yet. */
    boolean isInForeground() {
        // The seed counts only until a start is seen; after that the count alone decides, even if
        // no stop ever retired the seed.
        return count > 0 || seeded && !sawStart;
    }

    void started() {
        // Set before counting, so a seeded counter stops relying on the seed as soon as a real
        // start arrives. That start is another activity's, so the seeded one is counted with it.
        if (seeded && !sawStart) count++;
        sawStart = true;
        seedActivity = null;
        if (++count == 1) fire(true);
    }

    void stopped() {
        if (count == 0) {
            // A stop without a counted start: retire the seed once and report the background edge.
            if (!seeded) return;
            seeded = false;
            seedActivity = null;
            fire(false);
            return;
        }
        // Fires only on the one-to-zero edge; the count never goes below zero because the zero
        // case returned above.
        if (--count == 0) fire(false);
    }

    private void fire(boolean foreground) {
        for (ForegroundListener listener : listeners) {
            if (foreground) listener.onForeground();
            else listener.onBackground();
        }
    }

    @Override public void onActivityStarted(Activity activity) {
        // The seeded activity's own start, when init ran before it: the start alone counts it.
        if (activity == seedActivity) seeded = false;
        started();
    }
    @Override public void onActivityStopped(Activity activity) { stopped(); }

    @Override public void onActivityCreated(Activity activity, Bundle saved) { }
    @Override public void onActivityResumed(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}

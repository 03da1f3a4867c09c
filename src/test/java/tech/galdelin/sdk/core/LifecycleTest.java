/*
 * Exercises ActivityCounter's foreground and background edges, with a listener that writes each
 * edge into seen, and LifecycleEvents driven by a hand-set clock and a heartbeat scheduler that
 * keeps only the latest task. Events go into the same list as name, properties and time, so each
 * test compares one ordered transcript. The install marker lives in a temporary folder; a second
 * LifecycleEvents over the same folder acts as a later process.
 */
package tech.galdelin.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ActivityCounter's edges and LifecycleEvents' one-time install and heartbeat. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    private final List<String> seen = new ArrayList<>();
    /**
     * Both clock suppliers read this value, so a test moves time by assigning it.
     */
    private long now = 1000;
    /**
     * The most recently scheduled heartbeat; its cancel handle sets this back to null.
     */
    private Runnable beat;

    private final ForegroundListener recorder = new ForegroundListener() {
        @Override public void onForeground() { seen.add("foreground"); }
        @Override public void onBackground() { seen.add("background"); }
    };

    private LifecycleEvents events(File folder) {
        // A null properties object prints as nothing between the name and the time.
        return new LifecycleEvents(
                (name, props, at) -> seen.add(name + (props == null ? "" : props.toString()) + "@" + at),
                () -> now, () -> now,
                (task, delay) -> {
                    // Every heartbeat must be scheduled with HEARTBEAT_MILLIS.
                    assertEquals(LifecycleEvents.HEARTBEAT_MILLIS, delay);
                    beat = task;
                    return () -> beat = null;
                },
                new InstallMarker(folder));
    }

    @Test
    public void aSeededCounterReportsForegroundUntilAStopRetiresTheSeedOnce() {
        // Seeded with true, the counter starts in the foreground with no started call.
        ActivityCounter counter = new ActivityCounter(true);
        counter.addListener(recorder);
        assertTrue(counter.isInForeground());
        counter.stopped();
        // The first stop retires the seed and fires background; the second fires nothing more.
        counter.stopped();
        assertFalse(counter.isInForeground());
        assertEquals(List.of("background"), seen);
    }

    @Test
    public void theSeedCountsAsAStartedActivityUntilItsOwnStartOrStop() {
        ActivityCounter counter = new ActivityCounter(true);
        counter.addListener(recorder);
        // started counts on top of the seed: 2, the stop brings it to 1, still foreground; the
        // next stop reaches 0.
        counter.started();
        counter.stopped();
        assertTrue(counter.isInForeground());
        counter.stopped();
        assertEquals(List.of("background"), seen);

        Activity seed = Robolectric.buildActivity(Activity.class).get();
        // Seeded with the activity itself, that activity's own start takes the seed's place
        // instead of counting twice, so one stop reaches the background.
        ActivityCounter initInOnCreate = new ActivityCounter(seed);
        initInOnCreate.addListener(recorder);
        initInOnCreate.onActivityStarted(seed);
        initInOnCreate.onActivityStopped(seed);
        assertFalse(initInOnCreate.isInForeground());
        // The activity-seeded counter adds a foreground edge on the start and a background edge on
        // the stop.
        assertEquals(List.of("background", "foreground", "background"), seen);
    }

    @Test
    public void anActivityChangeFiresNoEdge() {
        ActivityCounter counter = new ActivityCounter();
        counter.addListener(recorder);
        counter.started();
        // Two starts and one stop model one activity replacing another; no edge fires in between.
        counter.started();
        counter.stopped();
        assertTrue(counter.isInForeground());
        counter.stopped();
        assertEquals(List.of("foreground", "background"), seen);
    }

    @Test
    public void appInstallFiresOncePerInstallAndAppOpenIsColdOncePerProcess() throws Exception {
        File folder = Files.createTempDirectory("lifecycle").toFile();
        LifecycleEvents first = events(folder);
        // First foreground of an install: app_install at 1000, then the cold app_open at 1001.
        first.onForeground();
        // A repeated foreground call adds nothing.
        first.onForeground();
        now = 1500;
        // foreground_ms is 1500 - 1000 = 500.
        first.onBackground();
        // Coming back in the same instance is a warm open.
        first.onForeground();
        assertEquals(List.of("app_install@1000", "app_open{\"cold\":true}@1001",
                "app_background{\"foreground_ms\":500}@1500", "app_open{\"cold\":false}@1500"), seen);
        assertTrue(new File(folder, InstallMarker.FILE).isFile());

        seen.clear();
        // Same folder, new instance: the marker suppresses app_install, and the first open is cold
        // again.
        events(folder).onForeground();
        assertEquals(List.of("app_open{\"cold\":true}@1500"), seen);
    }

    @Test
    public void heartbeatsRepeatWhileInTheForegroundAndStopOnBackground() throws Exception {
        LifecycleEvents events = events(Files.createTempDirectory("lifecycle").toFile());
        events.onForeground();
        seen.clear();
        // The clock jumps to 61 000 so both heartbeats carry that time.
        now = 61_000;
        Runnable firstBeat = beat;
        // Running the first beat records a heartbeat and schedules the next one into beat.
        firstBeat.run();
        beat.run();
        assertEquals(List.of("heartbeat@61000", "heartbeat@61000"), seen);

        events.onBackground();
        assertNull("the pending beat is cancelled", beat);
        seen.clear();
        // The stale first task, run after background, records nothing.
        firstBeat.run();
        assertEquals(List.of(), seen);
    }
}

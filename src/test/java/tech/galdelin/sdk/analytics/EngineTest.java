/*
 * Tests Engine's push timing and persistence synchronously. The Scheduler runs executed tasks at
 * once and only records delayed ones, which the test fires by hand. The transport records the
 * event types of each gzipped post and answers with the next queued status or IOException.
 * Separate tests cover EventQueue's capacity and QueueFile's save and restore.
 */
package tech.galdelin.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7's timing and persistence: Engine on a hand-run Scheduler, EventQueue and QueueFile. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Runs execute() at once; keeps delayed tasks for the test to fire. */
    private static final class Task {
        final Runnable run;
        final long delay;
        boolean cancelled;

        Task(Runnable run, long delay) {
            this.run = run;
            this.delay = delay;
        }
    }

    /**
     * Delayed tasks in scheduling order; the tests pick ticks and retries out by index.
     */
    private final List<Task> delayed = new ArrayList<>();
    private final Engine.Scheduler scheduler = new Engine.Scheduler() {
        @Override public void execute(Runnable task) { task.run(); }

        // Cancelling only marks the task; fire then skips it.
        @Override public Engine.Cancellable schedule(Runnable run, long delayMillis) {
            Task task = new Task(run, delayMillis);
            delayed.add(task);
            return () -> task.cancelled = true;
        }
    };
    /** Each answer: a status code, or an IOException to throw. */
    private final Deque<Object> answers = new ArrayDeque<>();
    /** The event types of each post. */
    private final List<List<String>> posts = new ArrayList<>();

    @Test
    public void pushesAtFiftyOrOnTheTickAndATickNeverCutsABackoffShort() {
        Engine engine = engine(new File(folder.getRoot(), "a"));
        engine.start();
        // start has scheduled the first tick, the only delayed task so far.
        Task tick = delayed.get(0);
        assertEquals(Engine.INTERVAL_MILLIS, tick.delay);
        answers.add(200);
        for (int i = 0; i < Engine.FLUSH_AT; i++) engine.track("e", null, 0);
        assertEquals(1, posts.size());              // the 50th event pushed at once

        engine.track("late", null, 0);
        answers.add(503);
        fire(tick);                                 // the tick pushes what is queued
        // The test relies on the retry being the newest delayed task and the rescheduled tick
        // sitting at index 1; with Random(1) the backoff falls between 500 and 1000 ms.
        Task retry = delayed.get(delayed.size() - 1);
        assertTrue(retry.delay >= 500 && retry.delay <= 1000);
        fire(delayed.get(1));                       // the next tick: no push while a retry waits
        // Posts stay at two; a push at this tick would also have thrown, since no answer was
        // queued.
        assertEquals(2, posts.size());

        answers.add(503);
        engine.flush();                             // a flush overrides the wait
        // The flush's own 503 cancelled the pending retry and scheduled a new one, the last task,
        // fired below.
        assertTrue(retry.cancelled);
        answers.add(200);
        fire(delayed.get(delayed.size() - 1));
        // Index 3 is the fourth push: the batch of 50, the failed tick, the failed flush, then the
        // successful retry.
        assertEquals(Arrays.asList("late"), posts.get(3));
    }

    @Test
    public void backgroundSavesTheQueueAndTheNextStartRestoresItAheadOfNewEvents() {
        File dir = new File(folder.getRoot(), "galdelin");
        Engine first = engine(dir);
        first.start();
        first.track("a", null, 0);
        answers.add(new IOException("offline"));
        first.onBackground();                       // one burst fails: the queue goes to disk
        first.track("b", null, 0);                  // written through while in the background
        assertTrue(new File(dir, "analytics-queue.json").isFile());

        Engine next = engine(dir);
        // Tracked before start, yet it must end up behind the restored events.
        next.track("c", null, 0);
        next.start();
        // start has read the saved queue and deleted the file.
        assertFalse(new File(dir, "analytics-queue.json").exists());
        answers.add(200);
        next.flush();
        // Index 1, because index 0 is the first engine's failed background burst.
        assertEquals(Arrays.asList("a", "b", "c"), posts.get(1));
    }

    @Test
    public void aFullQueueDropsTheOldest() throws Exception {
        EventQueue queue = new EventQueue(3);
        queue.add(event("x"));
        queue.add(event("y"));
        queue.addAllFirst(Arrays.asList(event("a"), event("b")));
        assertEquals("[b, x, y]", types(queue.snapshot()).toString());
        queue.add(event("z"));
        assertEquals("[x, y, z]", types(queue.snapshot()).toString());
    }

    @Test
    public void queueFileRoundTripsAndDiscardsWhatItCannotRead() throws Exception {
        File dir = folder.getRoot();
        File saved = new File(dir, "analytics-queue.json");
        QueueFile file = new QueueFile(dir);
        file.save(Arrays.asList(event("a"), event("b")));
        assertEquals("[a, b]", types(file.loadAndDelete()).toString());
        assertFalse(saved.exists());

        Files.writeString(saved.toPath(), "[{\"event_type\":\"a\"},3]");
        assertTrue(file.loadAndDelete().isEmpty());
        assertFalse(saved.exists());
        file.save(new ArrayList<>());
        assertFalse(saved.exists());
    }

    /**
     * Builds an Engine over fixed identity values, a seeded Random and a clock stuck at 0; the URL
     * is never contacted, since the recording lambda is the transport.
     */
    private Engine engine(File dir) {
        EventQueue queue = new EventQueue(Engine.QUEUE_CAPACITY);
        EventFactory factory = new EventFactory(new EventFactory.Identity() {
            @Override public String userId() { return "u-1"; }
            @Override public String appVersion() { return "1.0"; }
            @Override public String configId() { return null; }
        }, new CommonColumns(), new Random(1));
        Sender sender = new Sender(queue, (url, key, body) -> {
            posts.add(types(read(body)));
            // remove throws when no answer is queued, so an unexpected post fails the test.
            Object answer = answers.remove();
            if (answer instanceof IOException) throw (IOException) answer;
            return new Transport.Response((Integer) answer, "");
        }, "http://127.0.0.1:1/v1/events", "key", () -> 0L, new Backoff(new Random(1)), () -> "u-1");
        return new Engine(factory, queue, sender, new QueueFile(dir), scheduler);
    }

    private static void fire(Task task) {
        if (!task.cancelled) task.run.run();
    }

    /**
     * Unzips a post body and returns its events array; a malformed body fails the test as an
     * AssertionError.
     */
    private static List<JSONObject> read(byte[] body) {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            JSONArray events = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("events");
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < events.length(); i++) list.add(events.getJSONObject(i));
            return list;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> types(List<JSONObject> events) {
        List<String> types = new ArrayList<>();
        for (JSONObject event : events) types.add(event.optString("event_type"));
        return types;
    }

    private static JSONObject event(String type) throws Exception {
        return new JSONObject().put("event_type", type);
    }
}

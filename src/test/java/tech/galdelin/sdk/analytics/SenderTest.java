/*
 * Drives Sender one burst at a time against an in-memory transport that unzips each gzip request
 * body, keeps its JSON and answers with the next scripted status code or throws the scripted
 * IOException. Each test fills the EventQueue, queues answers, then calls pushOnce through push,
 * which checks the outcome kind and hands back the retry delay. The clock is fixed at zero and the
 * Backoff random is seeded, so timestamps and delay ranges repeat from run to run.
 */
package tech.galdelin.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7's burst rules, as Sender decides them against a scripted Transport. */
@RunWith(RobolectricTestRunner.class)
public class SenderTest {

    /**
     * Room for 10 000 events, far above the 1202 the largest test adds, so the queue's capacity
     * plays no part here.
     */
    private final EventQueue queue = new EventQueue(10_000);
    /** Each answer: a status code, or an IOException to throw. */
    private final Deque<Object> answers = new ArrayDeque<>();
    /**
     * One decoded request per transport call, in call order, including calls the script then
     * answers with an error.
     */
    private final List<JSONObject> bodies = new ArrayList<>();
    /**
     * Read by the sender's user-id supplier at each push, so a test can change it between bursts;
     * null stands for a user id not yet known.
     */
    private String userId = "u-1";
    private final Sender sender = new Sender(queue, (url, key, body) -> {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            bodies.add(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Answers are consumed in order; a push that finds none left makes remove throw
        // NoSuchElementException and fails the test.
        Object answer = answers.remove();
        if (answer instanceof IOException) throw (IOException) answer;
        return new Transport.Response((Integer) answer, "{\"accepted\":1}");
    }, "http://127.0.0.1:1/v1/events", "key", () -> 0L, new Backoff(new Random(7)), () -> userId);

    @Test
    public void burstsOf500HalvedOn413AndALoneTooLargeEventDropped() throws Exception {
        // 1201 events go out as: 500 rejected with 413 and kept, 250 sent, 500 sent after that
        // 200, then the remaining 1201 - 250 - 500 = 451.
        add(1201);
        answers.addAll(Arrays.asList(413, 200, 200, 200));
        assertEquals(0, push(Sender.Kind.RETRY));   // 500 too large: again at once, halved
        push(Sender.Kind.SENT);
        push(Sender.Kind.SENT);                     // a 200 restores 500
        push(Sender.Kind.SENT);
        assertEquals(Arrays.asList(500, 250, 500, 451), sizes());

        // A burst of one that still gets 413 cannot be halved further, so its event is discarded
        // rather than retried.
        add(1);
        answers.add(413);
        push(Sender.Kind.DROPPED);
        assertEquals(0, queue.size());
    }

    @Test
    public void failuresRetryWithGrowingBackoffAndKeepTheEvents() {
        add(2);
        // Status 429, 503 and a thrown IOException all count as retryable; the trailing 500 is
        // used only after the success.
        answers.addAll(Arrays.asList(429, 503, new IOException("down"), 200, 500));
        // The windows double, 500..1000, 1000..2000, then 2000..4000 ms, as consecutive failures
        // add up.
        assertBetween(500, 1000, push(Sender.Kind.RETRY));
        assertBetween(1000, 2000, push(Sender.Kind.RETRY));
        assertBetween(2000, 4000, push(Sender.Kind.RETRY));
        assertEquals(2, queue.size());
        push(Sender.Kind.SENT);                     // a 200 resets the backoff
        add(1);
        // After the reset a 500 is retried too and starts again from the first window.
        assertBetween(500, 1000, push(Sender.Kind.RETRY));
    }

    @Test
    public void otherCodesDropTheBurst() {
        add(3);
        // 400 is neither success, 413 nor a retry code, so all three events are dropped.
        answers.add(400);
        push(Sender.Kind.DROPPED);
        assertEquals(0, queue.size());
    }

    @Test
    public void noPushWhileTheUserIdIsUnknownThenItIsFilledIn() throws Exception {
        add(1);
        // With no user id the sender does not call the transport at all and keeps the event.
        userId = null;
        push(Sender.Kind.WAITING);
        assertEquals(0, bodies.size());
        assertEquals(1, queue.size());

        userId = "u-2";
        answers.add(200);
        push(Sender.Kind.SENT);
        JSONObject body = bodies.get(0);
        // The fixed zero clock formats as the epoch in ISO 8601 with milliseconds.
        assertEquals("1970-01-01T00:00:00.000Z", body.getString("sent_at"));
        // The user id is stamped when the burst is built, not when the event was added, so the id
        // set after the wait reaches it.
        assertEquals("u-2", body.getJSONArray("events").getJSONObject(0).getString("user_id"));
    }

    private void add(int count) {
        for (int i = 0; i < count; i++) {
            try {
                // put declares JSONException, hence the wrapping into AssertionError.
                queue.add(new JSONObject().put("event_type", "e" + i));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /** One burst, which must end as {@code kind}; returns its retry delay. */
    private long push(Sender.Kind kind) {
        Sender.Result result = sender.pushOnce();
        assertEquals(kind, result.kind);
        return result.retryAfterMillis;
    }

    private List<Integer> sizes() throws Exception {
        List<Integer> sizes = new ArrayList<>();
        // Counts the events array of each recorded body, one entry per transport call.
        for (JSONObject body : bodies) sizes.add(body.getJSONArray("events").length());
        return sizes;
    }

    private static void assertBetween(long low, long high, long value) {
        // Both bounds are inclusive.
        assertTrue(value + " not in " + low + ".." + high, value >= low && value <= high);
    }
}

/*
 * Builds ValidationQueue instances over a shared file, with inline executors and a scheduler that
 * records each delay and task instead of running them, so the test fires timers by hand. The first
 * queue meets an offline validator, answers unavailable when its timeout task runs and keeps the
 * call on disk; a second queue over the same file sends that call on start and removes it once
 * answered. JsonFile's reading of a missing file versus one that cannot be opened is checked
 * separately.
 */
package tech.galdelin.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tech.galdelin.sdk.core.Http;

/** Job 12's rules: the answer timeout, the retry backoff and the queue kept on disk. */
@RunWith(RobolectricTestRunner.class)
public class ValidationQueueTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Delays in the order the queue scheduled them.
     */
    private final List<Long> delays = new ArrayList<>();
    /**
     * Tasks in the same order, run only when the test calls them.
     */
    private final List<Runnable> timers = new ArrayList<>();

    @Test
    public void unansweredCallIsUnavailableAfterTheTimeoutAndSentByTheNextQueue() throws Exception {
        // Shared by both queues, so the second one sees what the first stored.
        File file = new File(tmp.getRoot(), "validations.json");
        AtomicReference<ValidationQueue.Result> result = new AtomicReference<>();
        queue(file, (method, url, key, body, timeout, max) -> {
            throw new IOException("offline");
        }).validate(new JSONObject(
                "{\"provider\":\"google_play\",\"product_id\":\"gems.100\",\"purchase_token\":\"tok-1\"}"),
                null, result::set);
        // One failed send schedules both the answer timeout and the first retry; neither runs by
        // itself.
        assertEquals(Arrays.asList(ValidationQueue.ANSWER_TIMEOUT_MS, ValidationQueue.FIRST_RETRY_MS), delays);
        assertNull(result.get());
        // Firing only the timeout answers the caller unavailable; the retry task is never run.
        timers.get(0).run();
        assertEquals("unavailable", result.get().status);

        List<String> sent = new ArrayList<>();
        // A new queue over the same file acts as a later start; this client answers valid.
        queue(file, (method, url, key, body, timeout, max) -> {
            sent.add(body);
            return new Http.Response(200, "{\"status\":\"valid\"}".getBytes(StandardCharsets.UTF_8), null);
        }).start();
        assertEquals(1, sent.size());
        JSONObject request = new JSONObject(sent.get(0));
        assertEquals("tok-1", request.getJSONObject("receipt").getString("purchase_token"));
        // The request carries u1 from the queue's user-id lookup.
        assertEquals("u1", request.getString("user_id"));
        // The answered call is taken off the stored list.
        assertEquals(0, JsonFile.read(file).object.getJSONArray("calls").length());
    }

    @Test
    public void aFileThatIsThereButCannotBeOpenedIsUnreadableNotMissing() throws Exception {
        // A missing file reads as absent, not unreadable.
        assertFalse(JsonFile.read(new File(tmp.getRoot(), "none.json")).unreadable);
        // A folder at the file's path exists but cannot be read as a file, so it is unreadable.
        assertTrue(JsonFile.read(tmp.newFolder("validations.json")).unreadable);
    }

    /**
     * Executors run inline, the scheduler records, the user-id lookup answers u1 and the last
     * supplier answers null.
     */
    private ValidationQueue queue(File file, Http.Client http) {
        return new ValidationQueue(file, new Validator(http, "http://127.0.0.1:9", "key", Runnable::run),
                Runnable::run, (ms, task) -> {
                    delays.add(ms);
                    timers.add(task);
                }, Runnable::run, callback -> callback.onUserId("u1"), () -> null);
    }
}

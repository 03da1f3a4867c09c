package tech.galdelin.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserIdsTest {

    private String local;
    private final List<String> backedUp = new ArrayList<>();
    private UserIdBackup.Answer pendingRead;
    private Runnable timeout;
    private int newIds;

    private final UserIdBackup backup = new UserIdBackup() {
        @Override public void read(Answer answer) { pendingRead = answer; }
        @Override public void write(String id) { backedUp.add(id); }
    };

    private UserIds userIds() {
        return new UserIds(
                new UserIds.Local() {
                    public String read() { return local; }
                    public void write(String id) { local = id; }
                },
                () -> backup,
                (task, delay) -> { timeout = task; return () -> timeout = null; },
                Runnable::run,
                () -> "new-" + ++newIds);
    }

    private static String known(UserIds ids) {
        String[] seen = new String[1];
        ids.whenKnown(id -> seen[0] = id);
        return seen[0];
    }

    @Test
    public void theLocalCopyWinsAndIsWrittenToTheBackup() {
        local = "local-id";
        assertEquals("local-id", known(userIds()));
        assertEquals(List.of("local-id"), backedUp);
        assertEquals(0, newIds);
    }

    @Test
    public void aMissingLocalCopyIsRestoredFromTheBackup() {
        UserIds ids = userIds();
        assertNull(ids.tryGet());
        assertNull(known(ids));
        pendingRead.found("backed-up-id");

        assertEquals("backed-up-id", ids.current());
        assertEquals("backed-up-id", local);
        assertNull("the timeout is cancelled", timeout);
        assertEquals(0, newIds);
    }

    @Test
    public void aBackupThatDoesNotAnswerInTimeGivesANewIdAndALateAnswerIsIgnored() {
        UserIds ids = userIds();
        ids.start();
        timeout.run();
        pendingRead.found("late-id");

        assertEquals("new-1", ids.current());
        assertEquals("new-1", local);
        assertEquals(List.of("new-1"), backedUp);
    }

    @Test
    public void withRestoreOffANewIdIsMadeAtOnceAndTheChoiceIsClosedOnceStarted() {
        UserIds ids = userIds();
        ids.setRestore(false);
        assertEquals("new-1", ids.tryGet());
        assertNull("no backup was opened", pendingRead);
        UserIds started = userIds();
        started.start();
        assertEquals(false, started.setRestore(false));
    }
}

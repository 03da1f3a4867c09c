/*
 * Settles one user id per instance and hands it to waiting callbacks. resolve runs on the given
 * executor and takes the local copy if there is one. Otherwise, with restore on, it asks a backup
 * copy and starts a timer; whichever of onBackup and onTimeout runs first sets settled and
 * decides, either adopting the backup value or creating a new id written to both copies. With
 * restore off or no backup, a new id is made and written locally. know and knowLocalOrNew publish
 * the id under the lock, so the first value stays; setRestore only works before start or
 * whenKnown.
 */
package tech.galdelin.sdk.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

final class UserIds {

    static final long RESTORE_TIMEOUT_MILLIS = 1000;

    interface Local {
        String read();
        void write(String id);
    }

    interface Factory {
        UserIdBackup create();
    }

    interface Timer {

        /**
         * Runs task after delayMillis; the returned Runnable is run to cancel it.
         */
        Runnable schedule(Runnable task, long delayMillis);
    }

    interface IdSource {
        String next();
    }

    private final Local local;
    private final Factory backups;
    private final Timer timer;
    private final Executor thread;
    private final IdSource newId;

    private final Object lock = new Object();
    private final List<UserIdCallback> waiting = new ArrayList<UserIdCallback>();

    /**
     * Volatile so current() and tryGet() can read it without the lock; once set, only
     * knownForTesting replaces it.
     */
    private volatile String id;
    private boolean started;
    /**
     * True by default, so resolution consults the backup copy unless setRestore(false) is called
     * first.
     */
    private boolean restore = true;

    /**
     * Decides the race between the backup answer and the timeout; whichever runs first sets it,
     * and the other then does nothing.
     */
    private boolean settled;
    private UserIdBackup backup;
    private Runnable cancelTimeout;

    UserIds(Local local, Factory backups, Timer timer, Executor thread, IdSource newId) {
        this.local = local;
        this.backups = backups;
        this.timer = timer;
        this.thread = thread;
        this.newId = newId;
    }

    String current() {
        return id;
    }

    String tryGet() {
        try {
            // Fast path without the lock once the id is known.
            String known = id;
            if (known != null) return known;

            final boolean doRestore;
            synchronized (lock) {
                if (id != null) return id;
                doRestore = restore;
            }

            String existing = readLocal();
            // The local copy is returned but not recorded in id, so start() still runs resolve
            // and, with restore on, writes the backup.
            if (existing != null) return existing;

            // With restore on and no local copy it returns null rather than wait for the backup;
            // with restore off a new id is created, written and published now.
            return doRestore ? null : knowLocalOrNew();
        } catch (Throwable e) {
            SdkLog.e("user id: cannot read it: " + e);
            return null;
        }
    }

    void start() {
        synchronized (lock) {
            // Runs at most once; the lock makes a concurrent second call return without scheduling
            // resolve again.
            if (started) return;
            started = true;
        }
        try {
            thread.execute(new Runnable() {
                public void run() { resolve(); }
            });
        } catch (Throwable e) {
            SdkLog.e("user id: cannot start resolving it: " + e);
        }
    }

    void whenKnown(UserIdCallback callback) {
        if (callback == null) return;
        String known;
        synchronized (lock) {
            known = id;
            // Added under the same lock that publishes id, so the callback either sees the id here
            // or is still in the list when the id is published.
            if (known == null) waiting.add(callback);
        }
        if (known != null) {
            // Runs on the caller's thread when the id is already known.
            call(callback, known);
        } else {
            start();
        }
    }

    boolean setRestore(boolean enabled) {
        synchronized (lock) {
            // Refused once resolution has begun or the id is known, because resolve reads restore
            // only when it starts.
            if (started || id != null) {
                SdkLog.w("setUserIdRestore ignored, the user id is already being resolved");
                return false;
            }
            restore = enabled;
            return true;
        }
    }

    /**
     * Sets the id unconditionally without writing the local copy, and marks start as done so
     * resolve never runs.
     */
    void knownForTesting(String value) {
        List<UserIdCallback> toCall;
        synchronized (lock) {
            id = value;
            started = true;
            toCall = new ArrayList<UserIdCallback>(waiting);
            waiting.clear();
        }
        callAll(toCall, value);
    }

    private void resolve() {
        try {
            final boolean doRestore;
            synchronized (lock) {
                if (id != null) return;
                doRestore = restore;
            }

            String existing = readLocal();
            if (existing != null) {
                know(existing);
                // With restore on, an existing local copy is also written to the backup, keeping
                // the two in step.
                if (doRestore) {
                    UserIdBackup b = createBackup();
                    if (b != null) writeBackup(b, existing);
                }
                return;
            }
            // With restore off the backup is never created or read.
            if (!doRestore) {
                knowLocalOrNew();
                return;
            }

            UserIdBackup b = createBackup();
            // No backup is available, so the id comes from the local copy or a new one.
            if (b == null) {
                knowLocalOrNew();
                return;
            }

            // Wait for the backup copy, but create a new id if it does not answer in time.
            backup = b;
            // The timer is scheduled before read, so a backup that never answers still ends in
            // onTimeout after RESTORE_TIMEOUT_MILLIS.
            cancelTimeout = timer.schedule(new Runnable() {
                public void run() { onTimeout(); }
            }, RESTORE_TIMEOUT_MILLIS);
            try {
                b.read(new UserIdBackup.Answer() {
                    public void found(final String value) { answer(value); }
                    public void missing() { answer(null); }
                });
            } catch (Throwable e) {
                SdkLog.w("user id: cannot read the backup copy: " + e);
                // A read that throws counts as missing: a new id is written to both copies.
                onBackup(null);
            }
        } catch (Throwable e) {
            SdkLog.e("user id: resolution failed, using the local copy or a new id: " + e);
            // Falls back only if neither the backup answer nor the timeout has decided yet.
            if (!settled) {
                settled = true;
                knowLocalOrNew();
            }
        }
    }

    private void answer(final String value) {
        try {
            // The answer may arrive on any thread; it is moved onto the executor so onBackup runs
            // where resolve ran.
            thread.execute(new Runnable() {
                public void run() { onBackup(value); }
            });
        } catch (Throwable e) {
            SdkLog.e("user id: backup answer lost: " + e);
        }
    }

    private void onBackup(String value) {
        if (settled) {
            SdkLog.i("user id: backup answer came after the timeout, ignored");
            return;
        }
        settled = true;
        cancelTimer();
        // Example: a backup value "u1" is written locally and published; null or "" means there is
        // no backup copy, so a new id goes to both copies.
        if (value != null && !value.isEmpty()) {
            writeLocal(value);
            know(value);
            SdkLog.i("user id: restored from the backup copy");
        } else {
            createAndWriteBoth();
        }
    }

    private void onTimeout() {
        if (settled) return;
        settled = true;
        SdkLog.w("user id: no backup answer within "
                + RESTORE_TIMEOUT_MILLIS + " ms, creating a new id");
        createAndWriteBoth();
    }

    /**
     * Both copies are written before know(), so callbacks get an id that is already stored.
     */
    private void createAndWriteBoth() {
        String created = newId.next();
        writeLocal(created);
        UserIdBackup b = backup;
        if (b != null) writeBackup(b, created);
        know(created);
    }

    private void cancelTimer() {
        Runnable cancel = cancelTimeout;
        cancelTimeout = null;
        if (cancel == null) return;
        try {
            cancel.run();
        } catch (Throwable e) {
            SdkLog.w("user id: cannot cancel the timeout: " + e);
        }
    }

    private String knowLocalOrNew() {
        String resolved;
        List<UserIdCallback> toCall;
        synchronized (lock) {
            // Another path may have settled the id in the meantime; that id wins.
            if (id != null) return id;
            // The local copy is read again under the lock, so a copy written in between is kept
            // rather than replaced by a new id.
            String existing = readLocal();
            if (existing != null) {
                resolved = existing;
            } else {
                resolved = newId.next();
                writeLocal(resolved);
            }
            id = resolved;
            toCall = new ArrayList<UserIdCallback>(waiting);
            waiting.clear();
        }
        callAll(toCall, resolved);
        return resolved;
    }

    private void know(String value) {
        List<UserIdCallback> toCall;
        synchronized (lock) {
            // The first value wins; later calls change nothing.
            if (id != null) return;
            id = value;
            toCall = new ArrayList<UserIdCallback>(waiting);
            waiting.clear();
        }
        // Callbacks run after the lock is released, so they can't hold up other threads waiting on
        // it.
        callAll(toCall, value);
    }

    private static void callAll(List<UserIdCallback> callbacks, String value) {
        for (UserIdCallback callback : callbacks) {
            call(callback, value);
        }
    }

    private static void call(UserIdCallback callback, String value) {
        try {
            // A throwing callback is logged, so the others in the list still run.
            callback.onUserId(value);
        } catch (Throwable e) {
            SdkLog.e("user id callback threw: " + e);
        }
    }

    private String readLocal() {
        try {
            String v = local.read();
            // An empty local value counts as no copy, just like a read error.
            return v == null || v.isEmpty() ? null : v;
        } catch (Throwable e) {
            SdkLog.e("user id: cannot read the local copy: " + e);
            return null;
        }
    }

    private void writeLocal(String value) {
        try {
            local.write(value);
        } catch (Throwable e) {
            SdkLog.e("user id: cannot write the local copy: " + e);
        }
    }

    private UserIdBackup createBackup() {
        try {
            return backups.create();
        } catch (Throwable e) {
            SdkLog.e("user id: cannot open the backup copy, backup off: " + e);
            return null;
        }
    }

    private static void writeBackup(UserIdBackup backup, String value) {
        try {
            backup.write(value);
        } catch (Throwable e) {
            SdkLog.w("user id: cannot write the backup copy: " + e);
        }
    }
}

/*
 * Keeps the user id in Google Block Store under the single key KEY, with cloud backup on. read
 * asks for that key and always ends in exactly one Answer call, found or missing; write stores the
 * id and only logs a failure. Both listeners run on DIRECT, so callbacks come on whichever thread
 * completes the task. isAvailable lets a caller check for the library first, since the constructor
 * already calls into Block Store classes.
 */
package tech.galdelin.sdk.core;

import android.content.Context;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.BlockstoreClient;
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse;
import com.google.android.gms.auth.blockstore.StoreBytesData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * UserIdBackup on Google Block Store: the user id is stored under one key, with cloud backup enabled.
 */
final class BlockStoreBackup implements UserIdBackup {

    /** Block Store class name, probed in isAvailable(). */
    private static final String BLOCKSTORE_CLASS = "com.google.android.gms.auth.blockstore.Blockstore";

    /** Block Store key of the record; the value is the user id in UTF-8. */
    static final String KEY = "tech.galdelin.sdk.user_id";

    private final BlockstoreClient client;

    BlockStoreBackup(Context context) {
        client = Blockstore.getClient(context);
    }

    /** Whether the Block Store library is on the class path. */
    static boolean isAvailable() {
        try {
            // Catching Throwable covers linkage errors such as NoClassDefFoundError as well as
            // ClassNotFoundException, so a missing library gives false instead of crashing.
            Class.forName(BLOCKSTORE_CLASS);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override public void read(final Answer answer) {
        RetrieveBytesRequest request = new RetrieveBytesRequest.Builder()
                .setKeys(Collections.singletonList(KEY))
                .build();
        // Only KEY is requested, so the response map holds at most that one record.
        client.retrieveBytes(request).addOnCompleteListener(DIRECT, new OnCompleteListener<RetrieveBytesResponse>() {
            @Override public void onComplete(Task<RetrieveBytesResponse> task) {
                String value = null;
                // getResult or find may throw; the catch leaves value null so the answer below
                // still fires once.
                try {
                    if (task.isSuccessful()) value = find(task.getResult());
                    else SdkLog.i("user id: Block Store read failed: " + task.getException());
                } catch (Throwable e) {
                    SdkLog.w("user id: cannot read the Block Store answer: " + e);
                }
                // A failed task, a thrown error, an absent key, null bytes and an empty value all
                // reach the caller the same way, as missing.
                if (value != null) answer.found(value); else answer.missing();
            }
        });
    }

    private static String find(RetrieveBytesResponse response) {
        if (response == null) return null;
        Map<String, RetrieveBytesResponse.BlockstoreData> data = response.getBlockstoreDataMap();
        if (data == null) return null;
        RetrieveBytesResponse.BlockstoreData datum = data.get(KEY);
        if (datum == null || datum.getBytes() == null) return null;
        String value = new String(datum.getBytes(), StandardCharsets.UTF_8);
        // An empty stored value counts as no record, so an empty id is never reported as found.
        return value.isEmpty() ? null : value;
    }

    @Override public void write(String userId) {
        StoreBytesData data = new StoreBytesData.Builder()
                .setKey(KEY)
                .setBytes(userId.getBytes(StandardCharsets.UTF_8))
                .setShouldBackupToCloud(true)
                .build();
        // Fire-and-forget: nothing is retried or reported back, and a failure only leaves a log
        // line.
        client.storeBytes(data).addOnCompleteListener(DIRECT, new OnCompleteListener<Integer>() {
            @Override public void onComplete(Task<Integer> task) {
                if (!task.isSuccessful()) {
                    SdkLog.w("user id: Block Store write failed: " + task.getException());
                }
            }
        });
    }

    /** Runs the listener on the thread that completes the task. */
    private static final Executor DIRECT = new Executor() {
        @Override public void execute(Runnable command) { command.run(); }
    };
}

package tech.galdelin.sdk.analytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.galdelin.sdk.core.SdkLog;

/**
 * Crash-safe persistence of the in-memory queue at {@code <directory>/analytics-queue.json}:
 * one {@code JSONArray} written in full onto a {@code .tmp} file that is fsynced and renamed over
 * the target. The next launch restores the backlog into the in-memory queue.
 */
final class QueueFile {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final File file;
    private final File tmp;

    QueueFile(File directory) {
        file = new File(directory, "analytics-queue.json");
        // Kept in the same directory so the rename stays within one filesystem.
        tmp = new File(directory, "analytics-queue.json.tmp");
    }

    /**
     * Replaces the file with {@code events} (oldest-first), or deletes it for an empty list. Every
     * failure, including a {@link SecurityException}, is logged and contained.
     */
    void save(List<JSONObject> events) {
        // An empty queue deletes the file rather than writing "[]", so the next launch has nothing
        // to restore.
        if (events.isEmpty()) {
            delete();
            return;
        }
        try {
            File parent = file.getParentFile();
            // If mkdirs fails, isDirectory is checked again, because the folder may have been
            // created concurrently.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
                SdkLog.e("Cannot create the analytics queue folder " + parent);
                return;
            }
            JSONArray array = new JSONArray();
            for (JSONObject event : events) {
                array.put(event);
            }
            // Opening the stream truncates any leftover .tmp from an earlier interrupted save.
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(array.toString().getBytes(UTF8));
                // A rename without fsync can leave an empty file after a power cut.
                out.getFD().sync();
            } finally {
                out.close();
            }
            // On Android the rename replaces the existing file atomically, so a reader sees either
            // the old array or the new one.
            if (!tmp.renameTo(file)) {
                SdkLog.e("Cannot rename the analytics queue file into place");
                // Removes the orphaned temp file so a partial write is never left behind.
                tmp.delete();
            }
        } catch (IOException | RuntimeException error) {
            SdkLog.e("Cannot save the analytics queue: " + error);
            tmp.delete();
        }
    }

    /**
     * Reads the saved events (oldest-first) and deletes the file. An unreadable file is logged and
     * dropped, and any failure degrades to an empty result.
     */
    List<JSONObject> loadAndDelete() {
        List<JSONObject> events = new ArrayList<>();
        // With no file there is nothing to read or delete.
        if (!file.exists()) {
            return events;
        }
        try {
            JSONArray array = new JSONArray(read());
            for (int i = 0; i < array.length(); i++) {
                // A non-object element throws, and that discards the whole file, not just the one
                // element.
                events.add(array.getJSONObject(i));
            }
        } catch (IOException | JSONException | RuntimeException error) {
            SdkLog.e("Dropping the unreadable analytics queue file: " + error);
            // Cleared so a partly parsed list is never returned.
            events.clear();
        }
        // Deleted even after a read failure, so a corrupt file cannot fail every later launch.
        delete();
        return events;
    }

    void delete() {
        try {
            if (file.exists() && !file.delete()) {
                SdkLog.e("Cannot delete the analytics queue file");
            }
            if (tmp.exists()) {
                // Also removes a temp file left by a save that died before its rename.
                tmp.delete();
            }
        } catch (RuntimeException error) {
            SdkLog.e("Cannot delete the analytics queue file: " + error);
        }
    }

    private String read() throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of file. It cannot return 0 here because the buffer is
            // non-empty.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), UTF8);
        } finally {
            in.close();
        }
    }
}

package tech.galdelin.sdk.billing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes a JSON object file. A write goes to a synced {@code .tmp} file that is then
 * renamed onto the live name, so the live file holds either the old or the new document.
 */
final class JsonFile
{
    private JsonFile()
    {
    }

    /**
     * What a file on disk is. {@code unreadable} is not {@code object == null}: a file that
     * exists and cannot be read or parsed is reported as unreadable, a missing one is not.
     */
    static final class Read
    {
        /**
         * Null whenever the file was missing, unreadable or not a JSON object.
         */
        final JSONObject object;
        final boolean unreadable;

        Read(JSONObject object, boolean unreadable)
        {
            this.object = object;
            this.unreadable = unreadable;
        }
    }

    /**
     * Reads one file as a JSON object.
     */
    static Read read(File file)
    {
        byte[] bytes;
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            bytes = out.toByteArray();
        } catch (FileNotFoundException e) {
            // No file yet: nothing there to lose. One that is there but cannot be opened, such as
            // a directory or a file without read permission, is unreadable.
            return new Read(null, file.exists());
        } catch (IOException e) {
            // Could not be read at all: there is something there, and nothing known about it.
            return new Read(null, true);
        }
        try {
            // Only a top-level object parses, so an array file counts as unreadable.
            return new Read(new JSONObject(new String(bytes, "UTF-8")), false);
        } catch (JSONException | IOException e) {
            // Not valid JSON.
            return new Read(null, true);
        }
    }

    /**
     * One atomic write: the object is written and synced to a {@code .tmp} file, which is then
     * renamed onto {@code file}. On failure the {@code .tmp} file is deleted.
     */
    static void write(JSONObject obj, File file) throws IOException
    {
        // A serialisation failure, such as a non-finite number, surfaces from toString as null. It
        // is rejected here before any file is touched.
        String json = obj.toString();
        if (json == null) {
            throw new IOException("not JSON");
        }

        File dir = file.getParentFile();
        // dir is null for a bare file name, and then there is nothing to create.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }

        File tmp = new File(file.getPath() + ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(json.getBytes("UTF-8"));
                out.flush();
                // Flushed and synced before the rename, so the live name only ever gets a complete
                // document.
                out.getFD().sync();
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot rename " + tmp + " to " + file);
            }
        } catch (IOException e) {
            // Removes the partial temp file and rethrows; the live file is left as it was.
            tmp.delete();
            throw e;
        }
    }

    /**
     * Whether the object serialises and its serialised form parses back as JSON.
     */
    static boolean isJson(JSONObject obj)
    {
        String json = obj.toString();
        if (json == null) {
            return false;
        }
        try {
            // True only if both serialising and parsing back succeed.
            new JSONObject(json);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}

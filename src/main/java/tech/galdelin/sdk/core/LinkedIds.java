/*
 * Sends linked ids and attribution properties as a "set_state" event, but only the keys whose
 * values differ from what was last sent without error. link and setAttribution build a key/value
 * set and pass it to offer. Before start, these sets are merged into pending; start loads the
 * last-sent values from a JSON file and then flushes pending through send. send compares each
 * value with lastSent, tracks the changed keys through the sink, records them and rewrites the
 * file. Every non-private method is synchronized, so pending, lastSent and the file change on one
 * thread at a time.
 */
package tech.galdelin.sdk.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LinkedIds {

    static final String EVENT = "set_state";
    static final String FILE = "linked-ids.json";

    /**
     * Process-wide instance returned by get(); its sink forwards to Sdk.trackEvent, and the
     * package-visible constructor lets another Sink be passed in.
     */
    private static final LinkedIds SHARED = new LinkedIds(new Sink() {
        public void track(String name, JSONObject props) { Sdk.trackEvent(name, props); }
    });

    private static final Charset UTF8 = Charset.forName("UTF-8");

    interface Sink { void track(String name, JSONObject props); }

    static LinkedIds get() { return SHARED; }

    private final Sink sink;

    /**
     * Sets offered before start(), merged by key: a later value for the same key replaces the
     * earlier one and keeps the key's first position.
     */
    private final Map<String, Object> pending = new LinkedHashMap<String, Object>();

    /**
     * Value per key as last tracked without error; it is loaded from and saved to the file, and
     * send compares against it.
     */
    private final Map<String, Object> lastSent = new HashMap<String, Object>();

    private boolean started;
    private File file;

    LinkedIds(Sink sink) { this.sink = sink; }

    synchronized void link(String property, String value) {
        // Accepts only "ids.<name>" with a non-empty name: "ids.crm" passes, while "ids." (length
        // 4) and "crm" are dropped.
        if (property == null || !property.startsWith("ids.") || property.length() == 4) {
            SdkLog.e("linkId: property '" + property + "' is not ids.<name>, dropped");
            return;
        }
        if (value == null || value.isEmpty()) {
            SdkLog.e("linkId: " + property + " has no id, dropped");
            return;
        }
        Map<String, Object> set = new LinkedHashMap<String, Object>();
        set.put(property, value);
        offer(set);
    }

    synchronized void setAttribution(JSONObject props) {
        if (props == null) {
            SdkLog.e("attribution: no properties, dropped");
            return;
        }

        Map<String, Object> set = new LinkedHashMap<String, Object>();
        Iterator<String> keys = props.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = props.opt(key);
            // Absent and JSON null values are skipped, so a null never reaches the sent set.
            if (value == null || value == JSONObject.NULL) continue;
            set.put(key, JSONObject.wrap(value));
        }
        offer(set);
    }

    synchronized void start(File folder) {
        // start runs once; a second call neither reloads the file nor changes the folder.
        if (started) {
            SdkLog.w("linked ids: already started, ignored");
            return;
        }
        started = true;
        if (folder != null) {
            file = new File(folder, FILE);
            load();
        } else {
            SdkLog.e("linked ids: no folder, the last sent values are kept in memory only");
        }

        // Copied and cleared before send, so pending ends up empty even when send returns early.
        Map<String, Object> waiting = new LinkedHashMap<String, Object>(pending);
        pending.clear();
        send(waiting);
    }

    private void offer(Map<String, Object> set) {
        if (set.isEmpty()) return;
        if (!started) {
            // Held until start() so they go out with the stored state loaded.
            pending.putAll(set);
            return;
        }
        send(set);
    }

    private void send(Map<String, Object> set) {
        JSONObject props = new JSONObject();
        try {
            for (Map.Entry<String, Object> e : set.entrySet()) {
                Object value = e.getValue();
                // Only values that changed since the last successful send. Compared as JSON text,
                // since objects and arrays have no equals and a number may reload as another type.
                if (Objects.equals(new JSONArray().put(value).toString(),
                        new JSONArray().put(lastSent.get(e.getKey())).toString())) continue;
                props.put(e.getKey(), value);
            }
        } catch (JSONException e) {
            SdkLog.e("linked ids: cannot build " + EVENT + ": " + e);
            return;
        }
        // Nothing changed, so there is no event and no save.
        if (props.length() == 0) return;

        try {
            // If the sink throws, lastSent stays as it was, so the same values still count as
            // changed and are sent again next time.
            sink.track(EVENT, props);
        } catch (RuntimeException e) {
            SdkLog.e("linked ids: " + EVENT + " dropped: " + e);
            return;
        }

        // Only the keys actually sent are recorded; unchanged keys keep their earlier entries.
        for (Iterator<String> it = props.keys(); it.hasNext(); ) {
            String key = it.next();
            lastSent.put(key, props.opt(key));
        }
        save();
    }

    private void load() {
        // A missing file leaves lastSent empty, so every value offered first is sent.
        if (!file.exists()) return;
        try {
            String text = ConfigStore.readAll(new FileInputStream(file));
            JSONObject props = new JSONObject(text);
            for (Iterator<String> it = props.keys(); it.hasNext(); ) {
                String key = it.next();
                lastSent.put(key, props.opt(key));
            }
        } catch (IOException e) {
            SdkLog.e("linked ids: cannot read " + file + ", treated as empty: " + e);
            // Entries copied before the failure are removed too, so a partly read file counts as
            // empty rather than half known.
            lastSent.clear();
        } catch (JSONException e) {
            SdkLog.e("linked ids: cannot read " + file + ", treated as empty: " + e);
            lastSent.clear();
        } catch (RuntimeException e) {
            SdkLog.e("linked ids: cannot read " + file + ", treated as empty: " + e);
            lastSent.clear();
        }
    }

    private void save() {
        // No folder was given to start(), so the state stays in memory.
        if (file == null) return;
        // Written to a temporary file first, then renamed over the old one.
        File tmp = new File(file.getPath() + ".tmp");
        try {
            File dir = file.getParentFile();
            // isDirectory is checked again after mkdirs fails, since the folder may have been
            // created elsewhere in between; the save stops only if the folder still doesn't exist.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
                SdkLog.e("linked ids: cannot create the folder " + dir);
                return;
            }
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(new JSONObject(lastSent).toString().getBytes(UTF8));
                // Flushes the bytes to the device before the rename, so the renamed file holds the
                // full content.
                out.getFD().sync();
            } finally {
                out.close();
            }
            // On a failed rename the old file stays as it was and the temporary file is removed;
            // lastSent in memory keeps the new values.
            if (!tmp.renameTo(file)) {
                SdkLog.e("linked ids: cannot rename " + tmp + " into place");
                tmp.delete();
            }
        } catch (IOException e) {
            SdkLog.e("linked ids: cannot save " + file + ": " + e);
            tmp.delete();
        } catch (RuntimeException e) {
            SdkLog.e("linked ids: cannot save " + file + ": " + e);
            tmp.delete();
        }
    }
}

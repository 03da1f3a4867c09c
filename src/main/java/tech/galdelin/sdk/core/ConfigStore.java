package tech.galdelin.sdk.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remote-config store: the bundled defaults, the applied config (stored as
 * {@code remote-config.json} in the sdk folder) and a received config that waits as the pending
 * one until {@link #activate()} makes it the applied one.
 *
 * <p>A section is read from the applied config and falls back to the bundled defaults. Exposures
 * of the applied config fire {@code choice_exposed} at most once per session.
 *
 * <p>Nothing here throws: an unreadable body, file or listener failure is logged and ignored.
 */
public final class ConfigStore {

    /**
     * Config files are read and written as UTF-8 so a stored body reads back as the same string.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final ConfigStore INSTANCE = new ConfigStore();

    /**
     * Copy-on-write lists let the notify loops run outside the store lock while listeners are
     * added or cleared from other threads.
     */
    private final List<ActivationListener> activationListeners = new CopyOnWriteArrayList<>();
    private final List<PendingListener> pendingListeners = new CopyOnWriteArrayList<>();

    /** The bundled default config, the floor under every section, never null. */
    private JSONObject defaults = new JSONObject();
    /** The config the reads are served from, null until the first one is applied. */
    private Config applied;
    /** A received config waiting for {@link #activate()}, held apart from {@code applied}. */
    private Config pending;
    /** The exposures already fired in the current session. */
    private final Set<String> exposed = new HashSet<>();
    /**
     * Both stay null until load() runs; save() checks for that, and delete() is only reached from
     * load() after they are set.
     */
    private File file;
    private File tmp;

    private ConfigStore() {}

    public static ConfigStore get() {
        return INSTANCE;
    }

    /**
     * Reads the bundled defaults and the config stored in {@code dir}. A stored config becomes
     * the applied one and the {@link ActivationListener}s are notified.
     */
    public void load(File dir, String defaultsJson) {
        synchronized (this) {
            file = new File(dir, "remote-config.json");
            tmp = new File(dir, "remote-config.json.tmp");
            defaults = parseDefaults(defaultsJson);
            // A load replaces the whole state. A pending config that was never activated is
            // dropped, and so are the session exposures.
            applied = null;
            pending = null;
            exposed.clear();
            if (!file.exists()) {
                return;
            }
            String body;
            try {
                body = read(file);
            } catch (IOException | RuntimeException e) {
                // The file is kept, the sdk runs on the defaults floor.
                SdkLog.e("remote-config: cannot read the config file, keeping it: " + e);
                return;
            }
            Config config = Config.parse(body);
            if (config == null) {
                // Unparseable content is deleted so it is not reread at every start.
                SdkLog.e("remote-config: deleting the unreadable config file, starting from the bundled defaults");
                delete();
                return;
            }
            applied = config;
        }
        // Called after the lock is released, and only when a stored config became the applied one,
        // since every early return skips it.
        notifyActivation();
    }

    /** Registers a listener called whenever a config becomes the applied one. */
    public void addActivationListener(ActivationListener listener) {
        if (listener != null) {
            activationListeners.add(listener);
        }
    }

    void clearActivationListeners() {
        activationListeners.clear();
    }

    private void notifyActivation() {
        for (ActivationListener listener : activationListeners) {
            try {
                listener.onActivated();
            } catch (RuntimeException e) {
                SdkLog.e("remote-config: activation listener failed: " + e);
            }
        }
    }

    /** Registers a listener called with the id of a newly pending config. */
    public void addPendingListener(PendingListener listener) {
        if (listener != null) {
            pendingListeners.add(listener);
        }
    }

    void clearPendingListeners() {
        pendingListeners.clear();
    }

    private void notifyPending(String configId) {
        for (PendingListener listener : pendingListeners) {
            try {
                listener.onPending(configId);
            } catch (RuntimeException e) {
                SdkLog.e("remote-config: pending listener failed: " + e);
            }
        }
    }

    /** What happened to a received config. */
    public enum Received {
        /** A new config is pending, announced to the pending listeners. */
        NEW,
        /** Already pending or already the applied config: nothing to announce. */
        KNOWN,
        /** Not a config the sdk can read. */
        INVALID,
    }

    /** Receives a config body; true when it became a new pending config. */
    public boolean setPending(String json) {
        return receive(json) == Received.NEW;
    }

    public Received receive(String json) {
        // Parsing only reads the body, so it runs before the lock is taken.
        Config candidate = Config.parse(json);
        if (candidate == null) {
            SdkLog.e("remote-config: config ignored, the body is not {config_id, sections, exposures}");
            return Received.INVALID;
        }
        synchronized (this) {
            // Configs are compared by config_id only. A body with a known id but different content
            // is KNOWN and does not replace anything.
            if (pending != null && pending.id.equals(candidate.id)) {
                SdkLog.d("remote-config: config " + candidate.id + " already pending, nothing changes");
                return Received.KNOWN;
            }
            if (applied != null && applied.id.equals(candidate.id)) {
                if (pending != null) {
                    // The applied config came back: a different pending one is dropped.
                    SdkLog.i("remote-config: config " + candidate.id + " is the applied one again, pending config "
                            + pending.id + " dropped");
                    pending = null;
                } else {
                    SdkLog.d("remote-config: config " + candidate.id + " already applied, nothing changes");
                }
                return Received.KNOWN;
            }
            // A new id replaces any earlier pending config, so only the latest received one can be
            // activated.
            pending = candidate;
        }
        // The listeners run outside the lock with the id of this call's candidate.
        notifyPending(candidate.id);
        return Received.NEW;
    }

    /** The pending config, null when there is none. */
    public synchronized String pendingId() {
        return pending != null ? pending.id : null;
    }

    /** The applied config, null until the first one was applied. */
    public synchronized String appliedId() {
        return applied != null ? applied.id : null;
    }

    /**
     * Makes the pending config the applied one, clears the session exposures, stores the config
     * and notifies the activation listeners. Returns whether there was a config to activate.
     */
    public boolean activate() {
        String activated = null;
        synchronized (this) {
            if (pending != null) {
                applied = pending;
                pending = null;
                // The new applied config starts with no exposures fired, so paths already fired
                // under the old config can fire again in this session.
                exposed.clear();
                activated = applied.id;
                // Saved under the lock so two activations never interleave writes to the temporary
                // file. A failed save only logs: the config stays applied in memory, and the next
                // load reads whatever file was last stored.
                save(applied.body);
            }
        }
        if (activated == null) {
            SdkLog.i("remote-config: activate, no config pending");
            return false;
        }
        SdkLog.i("remote-config: activated config " + activated);
        notifyActivation();
        return true;
    }

    /** Clears the per-session exposure set, called at the start of a tracking session. */
    public synchronized void beginSession() {
        exposed.clear();
    }

    public void markExposed(String path) {
        if (path == null) {
            return;
        }
        List<String> fire;
        synchronized (this) {
            // Exact path only, with no ancestors or descendants, unlike the three-argument form.
            fire = claim(Collections.singletonList(path));
        }
        send(fire); // never under the lock: the track call may block
    }

    public void markExposed(String path, boolean descendants) {
        markExposed(path, descendants, null);
    }

    public void markExposed(String path, boolean descendants, String configId) {
        if (path == null) {
            return;
        }
        List<String> fire;
        synchronized (this) {
            // A null configId accepts whichever config is applied.
            if (applied == null || (configId != null && !configId.equals(applied.id))) {
                // Nothing fires when the named config is no longer the applied one.
                return;
            }
            // Matches by path segments: the exposure equal to the path or one of its ancestors,
            // and with descendants also every exposure below it. Sorted for a stable firing order.
            List<String> matched = new ArrayList<>();
            for (String exposure : applied.exposures.keySet()) {
                // For path "a/b/c" this matches "a/b/c", "a/b" and "a", and with descendants also
                // "a/b/c/d". "a/bc" never matches "a/b" because the "/" separator is required.
                if (path.equals(exposure) || path.startsWith(exposure + "/")
                        || (descendants && exposure.startsWith(path + "/"))) {
                    matched.add(exposure);
                }
            }
            // Key order from the exposures map is unspecified, hence the sort.
            Collections.sort(matched);
            fire = claim(matched);
        }
        send(fire);
    }

    /** The choices of the not yet fired exposures for the paths, marked as fired; called under the lock. */
    private List<String> claim(List<String> paths) {
        List<String> fire = new ArrayList<>();
        if (applied == null) {
            return fire;
        }
        for (String path : paths) {
            String choice = applied.exposures.get(path);
            // The set add is the claim. It returns false for a path already fired in this session,
            // so each path fires once until beginSession() or activate() clears the set. A path
            // with no choice is never marked.
            if (choice != null && exposed.add(path)) {
                fire.add(choice);
            }
        }
        return fire;
    }

    /** One {@code choice_exposed} per choice; a failing one is logged and dropped. */
    private static void send(List<String> choices) {
        for (String choice : choices) {
            try {
                Sdk.trackEvent("choice_exposed", new JSONObject().put("choice", choice));
            } catch (JSONException | RuntimeException e) {
                SdkLog.e("remote-config: exposure of '" + choice + "' dropped: " + e);
            }
        }
    }

    /**
     * The exposure paths of the applied config equal to {@code path} or below it, sorted.
     */
    public List<String> exposurePaths(String path) {
        List<String> matched = new ArrayList<>();
        if (path == null) {
            return matched;
        }
        synchronized (this) {
            if (applied == null) {
                return matched;
            }
            for (String exposure : applied.exposures.keySet()) {
                // Unlike markExposed, ancestors of the path are not included.
                if (exposure.equals(path) || exposure.startsWith(path + "/")) {
                    matched.add(exposure);
                }
            }
        }
        Collections.sort(matched);
        return matched;
    }

    public synchronized String assetsBaseUrl() {
        return applied != null ? applied.assetsBaseUrl : null;
    }

    /** The applied config id, one of its sections and the assets base, taken under one lock. */
    public static final class Snapshot {
        public final String configId;
        public final JSONObject section;
        public final String assetsBaseUrl;

        Snapshot(String configId, JSONObject section, String assetsBaseUrl) {
            this.configId = configId;
            this.section = section;
            this.assetsBaseUrl = assetsBaseUrl;
        }
    }

    /** The applied config id, section and assets base from one lock, null before the first config. */
    public synchronized Snapshot appliedSnapshot(String section) {
        if (applied == null) {
            return null;
        }
        // A null or missing section still gives a snapshot, with a null section. Only the absence
        // of an applied config gives null.
        Object value = section != null ? applied.sections.opt(section) : null;
        return new Snapshot(applied.id,
                value instanceof JSONObject ? (JSONObject) value : null, applied.assetsBaseUrl);
    }

    /**
     * A section of the applied config only: no defaults are served, a missing section or one that
     * is not an object gives null.
     */
    public synchronized JSONObject appliedSection(String name) {
        if (applied == null || name == null) {
            return null;
        }
        Object value = applied.sections.opt(name);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * A config section: the applied config's object when it has one, otherwise the bundled
     * default section, null when neither has it.
     */
    public synchronized JSONObject section(String name) {
        if (applied != null) {
            Object value = applied.sections.opt(name);
            JSONObject fetched = value instanceof JSONObject ? (JSONObject) value : null;
            // The fallback takes the whole bundled section: keys of an applied section are never
            // merged with the defaults.
            return fetched != null ? fetched : defaultSection(name);
        }
        return defaultSection(name);
    }

    public synchronized JSONObject defaultSection(String name) {
        Object value = defaults.opt(name);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    private static JSONObject parseDefaults(String json) {
        if (json == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            // A broken bundled file is reported and ignored, the sdk keeps running on an empty floor.
            SdkLog.e("remote-config: galdelin-remote-config.json is not a JSON object, the bundled defaults are ignored");
            return new JSONObject();
        }
    }

    /** Writes the body to the temporary file with {@code fsync}, then renames it into place. */
    private void save(String body) {
        if (file == null) {
            SdkLog.e("remote-config: cannot save the config, the store is not loaded");
            return;
        }
        try {
            File parent = file.getParentFile();
            // The second isDirectory() accepts a folder created by someone else between the first
            // check and mkdirs().
            if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
                SdkLog.e("remote-config: cannot create the config folder " + parent);
                return;
            }
            // The body goes to the temporary file and is synced before the rename. A crash then
            // leaves either the previous file or the complete new one, never a partial config
            // file.
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(body.getBytes(UTF8));
                out.getFD().sync();
            }
            if (!tmp.renameTo(file)) {
                SdkLog.e("remote-config: cannot rename the config file into place");
                // The previous config file is left as it was.
                tmp.delete();
            }
        } catch (IOException | RuntimeException e) {
            SdkLog.e("remote-config: cannot save the config file: " + e);
            tmp.delete();
        }
    }

    private void delete() {
        // A failed delete is logged, never rethrown.
        try {
            if (file.exists() && !file.delete()) {
                SdkLog.e("remote-config: cannot delete the config file");
            }
            // A leftover temporary file from an interrupted save is removed as well.
            if (tmp.exists()) {
                tmp.delete();
            }
        } catch (RuntimeException e) {
            SdkLog.e("remote-config: cannot delete the config file: " + e);
        }
    }

    private static String read(File source) throws IOException {
        return readAll(new FileInputStream(source));
    }

    /** Reads the stream to the end as UTF-8 and closes it. */
    static String readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Unlike the HTTP reader, there is no size cap here.
            while ((count = stream.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), UTF8);
        }
    }

    /** A parsed config body: its id, sections, exposures and optional assets base. */
    private static final class Config {
        final String id;
        final JSONObject sections;
        final Map<String, String> exposures;
        final String assetsBaseUrl;
        /** The exact body, stored verbatim. */
        final String body;

        private Config(String id, JSONObject sections, Map<String, String> exposures,
                       String assetsBaseUrl, String body) {
            this.id = id;
            this.sections = sections;
            this.exposures = exposures;
            this.assetsBaseUrl = assetsBaseUrl;
            this.body = body;
        }

        static Config parse(String json) {
            if (json == null) {
                return null;
            }
            try {
                JSONObject object = new JSONObject(json);
                Object id = object.opt("config_id");
                Object sections = object.opt("sections");
                // An empty id is rejected, because ids alone decide NEW, KNOWN and configId
                // matches.
                if (!(id instanceof String) || (((String) id).isEmpty())
                        || !(sections instanceof JSONObject)) {
                    return null;
                }
                // A body without an exposures object is rejected.
                Object exposures = object.opt("exposures");
                if (!(exposures instanceof JSONObject)) {
                    return null;
                }
                // assets_base_url is optional; only a non-empty string is kept.
                Object assetsBaseUrl = object.opt("assets_base_url");
                String base = assetsBaseUrl instanceof String && !((String) assetsBaseUrl).isEmpty()
                        ? (String) assetsBaseUrl : null;
                // Dropped exposure entries do not reject the config. An exposures object with no
                // valid entry gives an empty map.
                return new Config((String) id, (JSONObject) sections, exposures((JSONObject) exposures), base, json);
            } catch (JSONException | RuntimeException e) {
                return null;
            }
        }

        /** Maps exposure paths to their choices; an entry whose choice is not a non-empty string is dropped. */
        private static Map<String, String> exposures(JSONObject raw) {
            Map<String, String> out = new HashMap<>();
            Iterator<String> paths = raw.keys();
            while (paths.hasNext()) {
                String path = paths.next();
                Object choice = raw.opt(path);
                if (choice instanceof String && !((String) choice).isEmpty()) {
                    out.put(path, (String) choice);
                } else {
                    SdkLog.e("remote-config: exposure '" + path + "' dropped, its choice is not a string");
                }
            }
            return out;
        }
    }
}

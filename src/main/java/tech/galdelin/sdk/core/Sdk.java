/*
 * Holds the SDK's process-wide state and starts everything once. init reads the manifest settings,
 * loads the stored and bundled remote config, and builds the user-id resolver and the lifecycle
 * event source on one shared daemon thread, then starts each optional module by reflection.
 * Afterwards the static getters hand that state to modules, and events go through whichever
 * EventSink a module registers. Every field set in init is written under LOCK. The initialized
 * flag is set before the user id and the modules start, so a module that checks it during its own
 * start already sees true.
 */
package tech.galdelin.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The SDK's entry point: {@link #init(Context, String)} reads the settings from the app manifest's
 * meta-data and sets the core and the modules going. Calls made before it log and are dropped.
 */
public final class Sdk {

    static final String INGEST_URL = "tech.galdelin.sdk.ingest_url";
    static final String REMOTE_CONFIG_URL = "tech.galdelin.sdk.remote_config_url";
    static final String FAKE_STORE = "tech.galdelin.sdk.fake_store";
    /** The bundled remote-config defaults, an app asset. */
    static final String DEFAULTS_ASSET = "galdelin-remote-config.json";
    /** The SDK's folder under the app's files folder. */
    static final String FOLDER = "galdelin";
    /** The local copy of the user id, in the SDK's folder. */
    static final String USER_ID_FILE = "user-id";

    /** Started by class name, so the core imports no module; each start is package-private. */
    private static final String[] MODULES = {
            "tech.galdelin.sdk.analytics.Analytics",
            "tech.galdelin.sdk.remoteconfig.RemoteConfig",
            "tech.galdelin.sdk.billing.BillingService",
    };

    /**
     * Guards init and setUserIdRestore against each other, so a restore choice lands either in
     * restoreChoice before init reads it or on the built UserIds, never in between.
     */
    private static final Object LOCK = new Object();

    /**
     * Volatile so that isInitialized, which reads it without the lock, sees init's result from any
     * thread.
     */
    private static volatile boolean initialized;
    private static Context context;
    private static String clientKey;
    private static String appVersion;
    private static String ingestUrl;
    private static String remoteConfigUrl;
    private static boolean fakeStore;
    private static File filesDir;
    private static UserIds userIds;
    /** A choice made by setUserIdRestore before init, applied before the user id starts. */
    private static Boolean restoreChoice;
    private static ActivityCounter counter;
    /**
     * Volatile because a module may set the sink from another thread; trackEvent copies it to a
     * local once, so a change between the null check and the call cannot hand it a null.
     */
    private static volatile EventSink eventSink;
    private static volatile BillingPort billingPort;

    private Sdk() {}

    /** Sets the SDK going; a second call is ignored. */
    public static void init(Context appContext, String key) {
        synchronized (LOCK) {
            if (initialized) {
                SdkLog.w("init ignored, the SDK is already initialized");
                return;
            }
            if (appContext == null) {
                SdkLog.e("init: no context, the SDK stays off");
                return;
            }
            // Stores the application context rather than the caller's, falling back to the given
            // context when getApplicationContext returns null.
            Context app = appContext.getApplicationContext() != null
                    ? appContext.getApplicationContext() : appContext;
            context = app;
            clientKey = key;
            readSettings(app);
            filesDir = new File(app.getFilesDir(), FOLDER);
            // A folder that cannot be created is only logged; init goes on, and the file reads and
            // writes under it fail and log on their own.
            if (!filesDir.isDirectory() && !filesDir.mkdirs()) {
                SdkLog.e("init: cannot create " + filesDir);
            }
            // Loaded before any module starts, so configId() already answers during module start;
            // the bundled defaults arrive as null when the asset is missing.
            ConfigStore.get().load(filesDir, readAsset(app, DEFAULTS_ASSET));

            // One daemon thread serves both the user-id work and the lifecycle timers, so their
            // tasks run one at a time and the thread does not keep the process alive.
            final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "galdelin-core");
                t.setDaemon(true);
                return t;
            });
            final File idFile = new File(filesDir, USER_ID_FILE);
            // The backup source is offered only when BlockStoreBackup reports itself available;
            // otherwise its supplier gives null. Delayed work goes to the core thread and comes
            // back as a Runnable that cancels it, and new ids are random UUIDs.
            userIds = new UserIds(
                    new UserIds.Local() {
                        public String read() { return readText(idFile); }
                        public void write(String id) { writeText(idFile, id); }
                    },
                    BlockStoreBackup.isAvailable() ? () -> new BlockStoreBackup(app) : () -> null,
                    (task, delay) -> cancel(thread.schedule(task, delay, TimeUnit.MILLISECONDS)),
                    thread,
                    () -> UUID.randomUUID().toString());
            // A choice made before init is applied here, ahead of userIds.start, while it can
            // still be taken.
            if (restoreChoice != null) userIds.setRestore(restoreChoice);

            // When init is given an Activity, that Activity is handed to the counter; with any
            // other context it gets null.
            counter = new ActivityCounter(appContext instanceof Activity ? (Activity) appContext : null);
            if (app instanceof Application) {
                ((Application) app).registerActivityLifecycleCallbacks(counter);
            } else {
                SdkLog.e("init: no Application, foreground and background are not seen");
            }
            // Lifecycle events go through the timed trackEvent. Wall-clock milliseconds give
            // occurrence times, and a millisecond clock from System.nanoTime gives a monotonic
            // reading.
            LifecycleEvents lifecycle = new LifecycleEvents(
                    (name, props, at) -> trackEvent(name, props, at),
                    System::currentTimeMillis,
                    () -> System.nanoTime() / 1_000_000L,
                    (task, delay) -> cancel(thread.schedule(task, delay, TimeUnit.MILLISECONDS)),
                    new InstallMarker(filesDir));
            counter.addListener(lifecycle);
            // Set before the starts that follow, so they see an initialized SDK; a module that
            // fails to start does not undo it.
            initialized = true;
            userIds.start();
            // Modules start in array order; one missing from the build or failing to start is
            // logged and skipped, and the rest still start.
            for (String module : MODULES) start(module);
            LinkedIds.get().start(filesDir);
            // The lifecycle listener was added only just now, so when the counter already counts
            // the app as in the foreground, the listener is told once here.
            if (counter.isInForeground()) lifecycle.onForeground();
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static Context context() {
        return context;
    }

    public static String clientKey() {
        return clientKey;
    }

    public static String appVersion() {
        return appVersion;
    }

    /** The applied remote config's id, null while none is applied. */
    public static String configId() {
        return ConfigStore.get().appliedId();
    }

    public static String ingestUrl() {
        return ingestUrl;
    }

    public static String remoteConfigUrl() {
        return remoteConfigUrl;
    }

    public static boolean fakeStore() {
        return fakeStore;
    }

    /** The SDK's own folder, {@code <filesDir>/galdelin}. */
    public static File filesDir() {
        return filesDir;
    }

    /** The user id, or null while it is still being resolved or before init. */
    public static String userId() {
        UserIds ids = userIds;
        return ids != null ? ids.tryGet() : null;
    }

    /** Calls back once the user id is known, at once when it already is. */
    public static void whenUserIdKnown(UserIdCallback callback) {
        UserIds ids = userIds;
        if (ids == null) {
            SdkLog.e("whenUserIdKnown dropped, Sdk.init(context, clientKey) was not called");
            return;
        }
        ids.whenKnown(callback);
    }

    /**
     * Whether a missing local user id is restored from the backup copy (on by default). Taken only
     * before the id is being resolved; returns whether it was taken.
     */
    public static boolean setUserIdRestore(boolean enabled) {
        // Before init the choice is only stored and reported as taken; after init, UserIds decides
        // and its answer is returned.
        synchronized (LOCK) {
            if (userIds == null) {
                restoreChoice = enabled;
                return true;
            }
            return userIds.setRestore(enabled);
        }
    }

    /** Links an id of another system, such as {@link LinkedId#APPSFLYER}, to this user. */
    public static void linkId(String property, String value) {
        try {
            LinkedIds.get().link(property, value);
        } catch (RuntimeException e) {
            SdkLog.e("linkId failed: " + e);
        }
    }

    public static void trackEvent(String eventName, JSONObject props) {
        EventSink sink = eventSink;
        if (sink == null) {
            SdkLog.e("event '" + eventName + "' dropped, no event sink");
            return;
        }
        sink.track(eventName, props);
    }

    /**
     * Package-private variant with an explicit occurrence time in epoch milliseconds;
     * LifecycleEvents calls it.
     */
    static void trackEvent(String eventName, JSONObject props, long occurredAt) {
        EventSink sink = eventSink;
        if (sink == null) {
            SdkLog.e("event '" + eventName + "' dropped, no event sink");
            return;
        }
        sink.track(eventName, props, occurredAt);
    }

    public static void setEventSink(EventSink sink) {
        eventSink = sink;
    }

    public static void addForegroundListener(ForegroundListener listener) {
        ActivityCounter current = counter;
        if (current == null) {
            SdkLog.e("foreground listener dropped, Sdk.init(context, clientKey) was not called");
            return;
        }
        current.addListener(listener);
    }

    public static boolean isInForeground() {
        ActivityCounter current = counter;
        return current != null && current.isInForeground();
    }

    /** Kept for a monetisation module. */
    public static void setBillingPort(BillingPort port) {
        billingPort = port;
    }

    /**
     * A failed lookup leaves the defaults: null URLs, fakeStore false, null appVersion, and init
     * continues. Without meta-data the URLs stay null, but the version is still read.
     */
    private static void readSettings(Context app) {
        try {
            PackageManager pm = app.getPackageManager();
            Bundle meta = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta != null) {
                ingestUrl = meta.getString(INGEST_URL);
                remoteConfigUrl = meta.getString(REMOTE_CONFIG_URL);
                fakeStore = meta.getBoolean(FAKE_STORE, false);
            } else {
                SdkLog.e("init: the app manifest has no meta-data with the SDK's settings");
            }
            appVersion = pm.getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            SdkLog.e("init: cannot read the settings: " + e);
        }
    }

    /**
     * Each module exposes a static no-argument start that may be package-private, hence
     * setAccessible. A class absent from the build is logged at info level only. Any other
     * failure, including an exception thrown inside start, is logged as an error so init carries
     * on.
     */
    private static void start(String module) {
        try {
            Method start = Class.forName(module).getDeclaredMethod("start");
            start.setAccessible(true);
            start.invoke(null);
        } catch (ClassNotFoundException e) {
            SdkLog.i("init: " + module + " is not in this build");
        } catch (Throwable e) {
            SdkLog.e("init: cannot start " + module + ": " + e);
        }
    }

    /**
     * Passing false lets a run that has already begun finish; only pending runs are dropped.
     */
    private static Runnable cancel(Future<?> task) {
        return () -> task.cancel(false);
    }

    /**
     * A missing or unreadable asset gives null, which init passes on to ConfigStore.load as no
     * bundled defaults.
     */
    private static String readAsset(Context app, String name) {
        try (InputStream in = app.getAssets().open(name)) {
            return ConfigStore.readAll(in);
        } catch (IOException e) {
            SdkLog.w("init: no bundled defaults " + name + ": " + e);
            return null;
        }
    }

    /**
     * Null when the id file does not exist or cannot be read; the text is trimmed of surrounding
     * whitespace.
     */
    private static String readText(File file) {
        if (!file.isFile()) return null;
        try {
            return ConfigStore.readAll(new FileInputStream(file)).trim();
        } catch (IOException e) {
            SdkLog.e("cannot read " + file + ": " + e);
            return null;
        }
    }

    /**
     * Writes the whole text to a sibling .tmp file, forces it to disk, then renames it over the
     * target, so the target is replaced only by a complete copy. A failed write returns before the
     * rename and leaves the previous file; a failed rename is only logged.
     */
    private static void writeText(File file, String text) {
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        } catch (IOException e) {
            SdkLog.e("cannot write " + tmp + ": " + e);
            return;
        }
        if (!tmp.renameTo(file)) SdkLog.e("cannot rename " + tmp + " into place");
    }
}

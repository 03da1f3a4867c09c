package tech.galdelin.sdk.remoteconfig;

import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.galdelin.sdk.core.ActivationListener;
import tech.galdelin.sdk.core.AssetLoader;
import tech.galdelin.sdk.core.ConfigStore;
import tech.galdelin.sdk.core.ForegroundListener;
import tech.galdelin.sdk.core.PendingListener;
import tech.galdelin.sdk.core.Sdk;
import tech.galdelin.sdk.core.SdkLog;

/** Remote-config entry point. Started once by {@code Sdk.init}; thread-safe. */
public final class RemoteConfig {

    /**
     * Default apply mode. A fetched config is kept pending until {@link #activate()}; while
     * this mode is set, a pending config raises {@link #onPending}.
     */
    public static final int APPLY_ON_ACTIVATE = 0;

    /**
     * Apply mode in which a fetched config is applied as soon as it lands; switching to it
     * while a config is pending activates that config at once.
     */
    public static final int APPLY_IMMEDIATELY = 1;

    /** The current apply mode, set by {@link #setApplyMode setApplyMode}; {@link #APPLY_ON_ACTIVATE} by default. */
    private static volatile int applyMode = APPLY_ON_ACTIVATE;

    /**
     * Guards only the started check-and-set in start(), so concurrent init calls start once.
     */
    private static final Object LOCK = new Object();
    /** {@code game}, the section the typed getters read. */
    private static final String SECTION = "game";
    /** Scheme of a config asset reference: {@code asset://<bucket>/<hex>.<ext>}. */
    private static final String ASSET_SCHEME = "asset://";

    private static volatile boolean started;
    /**
     * Assigned once in start() or by the test seam, and read from caller, worker and main threads.
     */
    private static volatile Executor executor;
    private static volatile ConfigFetcher fetcher;
    private static volatile ConfigCallback onPending;
    private static volatile ConfigCallback onActivated;

    // Forwards the store's pending and activation notifications to the registered callbacks;
    // registered once, at class init.
    static {
        final ConfigStore store = ConfigStore.get();
        store.addPendingListener(new PendingListener() {
            @Override
            public void onPending(String configId) {
                // Pending notices reach callbacks only in APPLY_ON_ACTIVATE mode. In immediate
                // mode the config is applied as it lands, so the activation notice is the one
                // delivered.
                if (applyMode == APPLY_ON_ACTIVATE) {
                    post(true, configId);
                }
            }
        });
        store.addActivationListener(new ActivationListener() {
            @Override
            public void onActivated() {
                // Activation delivers the id the store now reports as applied, not an id carried
                // by the notice.
                post(false, ConfigStore.get().appliedId());
            }
        });
    }

    private RemoteConfig() {}

    /**
     * Sets a listener for when a fetched config is stored as pending. When a pending config is
     * already waiting, it is delivered to the new listener immediately. Callbacks arrive on the
     * main thread. Pass {@code null} to remove it.
     */
    public static void setOnPending(ConfigCallback listener) {
        try {
            onPending = listener;
            if (listener != null) {
                // Replays a config that was already pending before the listener was set. post
                // drops a null id, so nothing is delivered when none is waiting.
                post(true, ConfigStore.get().pendingId());
            }
        } catch (RuntimeException e) {
            SdkLog.e("remote-config: setOnPending failed: " + e);
        }
    }

    /**
     * Sets a listener for when a config becomes the applied one. Delivered on the main thread,
     * and delivered now with the currently applied config when one is already active. Pass
     * {@code null} to remove it.
     */
    public static void setOnActivated(ConfigCallback listener) {
        try {
            onActivated = listener;
            if (listener != null) {
                post(false, ConfigStore.get().appliedId());
            }
        } catch (RuntimeException e) {
            SdkLog.e("remote-config: setOnActivated failed: " + e);
        }
    }

    private static void post(final boolean pending, final String configId) {
        if (configId == null) {
            return;
        }
        // With no listener set, nothing is posted at all. The check is repeated when the runnable
        // runs.
        if ((pending ? onPending : onActivated) == null) {
            return;
        }
        try {
            mainExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // The listener is read again on the main thread. If it was removed after
                    // posting, nothing is called; if it was replaced, the newer one receives the
                    // id.
                    final ConfigCallback listener = pending ? onPending : onActivated;
                    if (listener == null) {
                        return;
                    }
                    try {
                        listener.onConfig(configId);
                    } catch (RuntimeException e) {
                        SdkLog.e("remote-config: "
                                + (pending ? "onPending" : "onActivated")
                                + " callback threw: " + e);
                    }
                }
            });
        } catch (RuntimeException e) {
            SdkLog.e("remote-config: "
                    + (pending ? "onPending" : "onActivated") + " callback not posted: " + e);
        }
    }

    /**
     * Sets how a fetched config reaches the live values: {@link #APPLY_ON_ACTIVATE} (the
     * default) keeps it pending until {@link #activate()}; {@link #APPLY_IMMEDIATELY} applies
     * it as soon as it is stored. Switching to immediate while a config is already pending
     * applies it at once.
     */
    public static void setApplyMode(int mode) {
        try {
            if (mode != APPLY_ON_ACTIVATE && mode != APPLY_IMMEDIATELY) {
                SdkLog.e("remote-config: setApplyMode(" + mode
                        + ") ignored, not APPLY_ON_ACTIVATE (0) or APPLY_IMMEDIATELY (1)");
                return;
            }
            applyMode = mode;
            SdkLog.i("remote-config: apply mode "
                    + (mode == APPLY_IMMEDIATELY ? "immediately" : "on activate"));
            // A config already pending when switching to immediate is applied now.
            final ConfigStore store = ConfigStore.get();
            // Without this step, a config stored as pending before the switch would wait for an
            // explicit activate() even in immediate mode.
            if (mode == APPLY_IMMEDIATELY && store.pendingId() != null) {
                store.activate();
            }
        } catch (RuntimeException e) {
            SdkLog.e("remote-config: setApplyMode failed: " + e);
        }
    }

    /** The current apply mode: {@link #APPLY_ON_ACTIVATE} unless set otherwise. */
    public static int applyMode() {
        return applyMode;
    }

    /** Triggers a fetch now, on the internal executor. */
    public static void fetch() {
        try {
            if (fetcher == null) {
                SdkLog.e("remote-config: fetch dropped, remote config not started (call Sdk.init first)");
                return;
            }
            submit();
        } catch (RuntimeException e) {
            SdkLog.e("remote-config: fetch failed: " + e);
        }
    }

    /**
     * Fetches once, on demand, answering the callback on the main thread with the fetch
     * outcome; {@code false} when remote config is not started or the fetch fails.
     */
    public static void fetch(FetchCallback callback) {
        if (callback == null) {
            // A null callback falls back to the fire-and-forget fetch, so no outcome is reported.
            fetch();
            return;
        }
        try {
            final ConfigFetcher f = fetcher;
            final Executor exec = executor;
            // Both fields are copied into locals first, so a concurrent test rewiring cannot swap
            // them between the check and the submission.
            if (f == null || exec == null) {
                // Still answer the caller.
                SdkLog.e("remote-config: fetch dropped, remote config not started (call Sdk.init first)");
                answer(callback, false);
                return;
            }
            // With the executor from newExecutor, a rejection goes through its handler to
            // dropped() and throws nothing. The catch below answers false for any executor that
            // throws instead.
            exec.execute(new FetchTask(f, callback));
        } catch (RuntimeException e) {
            SdkLog.e("remote-config: fetch failed: " + e);
            answer(callback, false);
        }
    }

    /**
     * Promotes the pending config to the applied one. Returns the store's answer, or false when
     * activation fails.
     */
    public static boolean activate() {
        try {
            return ConfigStore.get().activate();
        } catch (RuntimeException e) {
            SdkLog.e("remote-config: activate failed: " + e);
            return false;
        }
    }

    // --- typed getters, bare keys, backed by ConfigStore.get() ---

    public static boolean getBool(String key, boolean defaultValue) {
        return getBool(ConfigStore.get(), key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return getLong(ConfigStore.get(), key, defaultValue);
    }

    public static double getDouble(String key, double defaultValue) {
        return getDouble(ConfigStore.get(), key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return getString(ConfigStore.get(), key, defaultValue);
    }

    /** The value at {@code key} as a JSON text, or {@code null} when no source defines it. */
    public static String getJson(String key) {
        return getJson(ConfigStore.get(), key);
    }

    /**
     * The asset referenced at {@code key} resolved to a URL against the applied config's
     * {@code assetsBaseUrl}, or {@code null} when no source defines {@code key} as an asset
     * reference.
     */
    public static String getAssetUrl(String key) {
        return getAssetUrl(ConfigStore.get(), null, key, null);
    }

    /**
     * The asset referenced at {@code key} resolved to an image URL for at least {@code width},
     * against the applied config's {@code assetsBaseUrl}, or {@code null} when no source
     * defines {@code key} as an asset reference.
     */
    public static String getAssetUrl(String key, int width) {
        return getAssetUrl(ConfigStore.get(), null, key, Integer.valueOf(width));
    }

    /** A handle on the keys under {@code path}. */
    public static RemoteConfigGroup group(String path) {
        return group(ConfigStore.get(), null, path);
    }

    /**
     * The list-valued key at {@code path} as element handles. The applied config is read first
     * and the bundled defaults second; a path holding nothing, or something that is not a list,
     * answers empty, one that cannot be a path answers empty with an error.
     */
    public static RemoteConfigGroup[] list(String path) {
        return list(ConfigStore.get(), null, path);
    }

    /** The boolean list at {@code path}, empty when absent or not a list of booleans. */
    public static boolean[] getBoolList(String path) {
        return getBoolList(ConfigStore.get(), path);
    }

    /** The integer list at {@code path}, empty when absent or not a list of integers. */
    public static long[] getLongList(String path) {
        return getLongList(ConfigStore.get(), path);
    }

    /** The number list at {@code path}, empty when absent or not a list of numbers. */
    public static double[] getDoubleList(String path) {
        return getDoubleList(ConfigStore.get(), path);
    }

    /** The string list at {@code path}, empty when absent or not a list of strings. */
    public static String[] getStringList(String path) {
        return getStringList(ConfigStore.get(), path);
    }

    /** The id of the applied configuration, or {@code null} when none is applied or reading fails. */
    public static String configId() {
        try {
            return ConfigStore.get().appliedId();
        } catch (RuntimeException e) {
            SdkLog.e("remote-config: configId failed: " + e);
            return null;
        }
    }

    /**
     * The whole JSON object stored under {@code name}, returned as a copy detached from the
     * internal state so callers may mutate it freely. {@code null} when no section is defined
     * under that name.
     */
    public static JSONObject section(String name) {
        if (name == null) {
            return null;
        }
        try {
            final JSONObject section = ConfigStore.get().section(name);
            // A copy, via the object's JSON form: each call hands out its own tree, so one
            // reader's edits never reach the stored configuration or another reader. Any
            // error here degrades to null.
            return section != null ? new JSONObject(section.toString()) : null;
        } catch (JSONException | RuntimeException e) {
            SdkLog.e("remote-config: cannot read section '" + name + "': " + e);
            return null;
        }
    }

    /** Records the exposure for {@code key} without reading it; failures are only logged. */
    public static void markExposed(String key) {
        try {
            ConfigStore.get().markExposed(key);
        } catch (RuntimeException e) {
            SdkLog.e("remote-config: markExposed failed: " + e);
        }
    }

    // --- internal: lifecycle wiring (package-private, called by Sdk) ---

    /**
     * First-init start: validates the service URL, begins the session, creates the fetcher,
     * polls while the app is in the foreground and stops when it leaves.
     */
    static void start() {
        try {
            synchronized (LOCK) {
                if (started || !Sdk.isInitialized()) {
                    return;
                }
                // started is set before the URL check. A call that stops at an invalid URL still
                // makes every later start() return early.
                started = true;
            }

            final String url = Sdk.remoteConfigUrl();
            if (!isHttpUrl(url)) {
                SdkLog.e("remote-config: not started, invalid URL '" + url + "'");
                return;
            }

            // The executor is assigned before the fetcher. fetch() checks only fetcher, and
            // submit() and fetch(callback) need both fields to be non-null before they run
            // anything.
            executor = newExecutor();
            final ConfigStore store = ConfigStore.get();
            // A session begins before the fetcher exists. Each later foreground transition begins
            // another one.
            store.beginSession();
            // The apply mode is read through APPLY_POLICY each time a fetch lands, never cached here.
            fetcher = new ConfigFetcher(store, new HttpConfigTransport(), url,
                    Sdk.clientKey(), Sdk.appVersion(), newScheduler(), APPLY_POLICY);

            // The listener is registered before the foreground check, so a transition happening
            // now is not missed. A second startPolling from both paths is left to the fetcher.
            Sdk.addForegroundListener(new ForegroundListener() {
                @Override
                public void onForeground() {
                    RemoteConfig.onForeground();
                }

                @Override
                public void onBackground() {
                    RemoteConfig.onBackground();
                }
            });
            // Not in the foreground: polling waits for the first foreground transition.
            if (Sdk.isInForeground()) {
                fetcher.startPolling();
            }
        } catch (RuntimeException e) {
            SdkLog.e("remote-config: start failed: " + e);
        }
    }

    /** Package-private: begin a new session and (re)start polling on the foreground transition. */
    static void onForeground() {
        try {
            final ConfigFetcher f = fetcher;
            if (f == null) {
                return;
            }
            ConfigStore.get().beginSession();
            f.startPolling();
        } catch (RuntimeException e) {
            SdkLog.e("remote-config: foreground failed: " + e);
        }
    }

    /** Package-private: stop polling on the background transition. */
    static void onBackground() {
        try {
            final ConfigFetcher f = fetcher;
            if (f != null) {
                // Only polling stops; a fetch already queued on the executor still runs.
                f.stopPolling();
            }
        } catch (RuntimeException e) {
            SdkLog.e("remote-config: background failed: " + e);
        }
    }

    /** Runs one fetch on the background executor, never on the caller's thread. */
    private static void submit() {
        final ConfigFetcher f = fetcher;
        final Executor exec = executor;
        if (f != null && exec != null) {
            // A null callback means the task reports nothing, neither on success nor on rejection.
            exec.execute(new FetchTask(f, null));
        }
    }

    /** Runs one fetch and answers its caller on the main thread with the outcome. */
    private static final class FetchTask implements Runnable {
        private final ConfigFetcher fetcher;
        private final FetchCallback callback;

        FetchTask(ConfigFetcher fetcher, FetchCallback callback) {
            this.fetcher = fetcher;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Starts as false, so a fetch that throws still answers its callback, with false.
            boolean pending = false;
            try {
                pending = fetcher.fetch();
            } catch (RuntimeException e) {
                // The callback below still answers, with false.
                SdkLog.e("remote-config: fetch failed: " + e);
            }
            if (callback != null) {
                answer(callback, pending);
            }
        }

        /** The executor rejected this task: the caller still hears an outcome, false. */
        void dropped() {
            // Called from the rejection handler on the submitting thread; the answer still arrives
            // on the main thread.
            if (callback != null) {
                answer(callback, false);
            }
        }
    }

    /** Invokes the caller's callback on the main thread; a callback failure is swallowed. */
    private static void answer(final FetchCallback callback, final boolean pending) {
        try {
            // A post that fails is logged only, so the callback may then never hear an outcome.
            mainExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onFetched(pending);
                    } catch (RuntimeException e) {
                        SdkLog.e("remote-config: fetch callback threw: " + e);
                    }
                }
            });
        } catch (RuntimeException e) {
            SdkLog.e("remote-config: fetch callback not posted: " + e);
        }
    }

    /** Whether a fetched configuration is applied at once, read from the current mode when it lands. */
    static final ConfigFetcher.ApplyPolicy APPLY_POLICY = new ConfigFetcher.ApplyPolicy() {
        @Override
        public boolean immediately() {
            // Read on every landing, so a mode change affects fetches already in flight.
            return applyMode == APPLY_IMMEDIATELY;
        }
    };

    /** Main-thread executor, built on first use and swappable by tests. */
    private static volatile Executor main;

    private static Executor mainExecutor() {
        Executor m = main;
        // Two threads racing here may each build an executor. Both post to the same main looper,
        // and the last write is kept.
        if (m == null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            m = new Executor() {
                @Override
                public void execute(Runnable command) {
                    handler.post(command);
                }
            };
            main = m;
        }
        return m;
    }

    /** Test seam: wire the fetcher and executors directly, stopping the polling of any
     *  previous, different fetcher first. */
    static void useForTest(ConfigFetcher testFetcher, Executor testExecutor, Executor testMain) {
        final ConfigFetcher previous = fetcher;
        // The same fetcher passed again keeps polling; only a different one is stopped.
        if (previous != null && previous != testFetcher) {
            previous.stopPolling();
        }
        fetcher = testFetcher;
        executor = testExecutor;
        main = testMain;
    }

    /** One background thread: fetches never overlap. */
    private static ExecutorService newExecutor() {
        // Bounded queue: a surplus fetch is rejected instead, and a rejected on-demand fetch
        // still answers its caller's callback.
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(4), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        final Thread t = new Thread(r, "aq-remote-config");
                        // A daemon thread does not keep the process alive while waiting for work.
                        t.setDaemon(true);
                        return t;
                    }
                }, new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor ex) {
                        // Only FetchTask has an outcome to report, so any other rejected runnable
                        // is dropped silently.
                        if (r instanceof FetchTask) {
                            ((FetchTask) r).dropped();
                        }
                    }
                });
    }

    /** Scheduler for the poll cycles, on one daemon thread with a monotonic clock. */
    private static ConfigFetcher.Scheduler newScheduler() {
        final ScheduledThreadPoolExecutor service =
                new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        final Thread t = new Thread(r, "aq-remote-config-poll");
                        t.setDaemon(true);
                        return t;
                    }
                });
        // A cancelled poll leaves the queue now, not when its delay would have expired.
        service.setRemoveOnCancelPolicy(true);
        return new ConfigFetcher.Scheduler() {
            @Override
            public ConfigFetcher.Cancellable schedule(Runnable action, long delayMillis) {
                // The returned handle is this task's only cancel path. The service itself is never
                // shut down.
                final ScheduledFuture<?> future =
                        service.schedule(action, delayMillis, TimeUnit.MILLISECONDS);
                return new ConfigFetcher.Cancellable() {
                    @Override
                    public void cancel() {
                        // Do not interrupt a cycle already running.
                        future.cancel(false);
                    }
                };
            }

            @Override
            public long nowMillis() {
                // nanoTime is unaffected by wall-clock changes. Only differences between two
                // readings mean anything, not the absolute value.
                return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            }
        };
    }

    /** True for an http/https URL with a non-empty host; other schemes and host-less values
     *  are rejected. */
    private static boolean isHttpUrl(String url) {
        try {
            final URL parsed = new URL(url);
            final String protocol = parsed.getProtocol();
            return ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))
                    && parsed.getHost() != null && !parsed.getHost().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    // --- shared, store-parameterized core ---

    static boolean getBool(ConfigStore store, String key, boolean defaultValue) {
        final Object value = value(store, key, "a boolean", false, BOOL);
        // BOOL only returns Boolean, so the cast cannot fail. A null result means absent or
        // wrong-typed, and the default applies.
        return value != null ? ((Boolean) value).booleanValue() : defaultValue;
    }

    static long getLong(ConfigStore store, String key, long defaultValue) {
        final Object value = value(store, key, "an integer", false, LONG);
        return value != null ? ((Long) value).longValue() : defaultValue;
    }

    static double getDouble(ConfigStore store, String key, double defaultValue) {
        final Object value = value(store, key, "a number", false, DOUBLE);
        return value != null ? ((Double) value).doubleValue() : defaultValue;
    }

    static String getString(ConfigStore store, String key, String defaultValue) {
        final Object value = value(store, key, "a string", false, STRING);
        return value != null ? (String) value : defaultValue;
    }

    /**
     * The canonical JSON text of whatever the key holds: object keys sorted at every depth, no
     * whitespace, so two parses of the same logical content serialize identically. Null when
     * no source defines the key.
     */
    static String getJson(ConfigStore store, String key) {
        // Null when absent, when no source holds a value, or when the value cannot be serialized.
        return (String) value(store, key, "a JSON value", true, JSON);
    }

    /**
     * Resolves the validated {@code asset://<bucket>/<hex>.<ext>} value of {@code key} from the
     * applied config against its {@code assetsBaseUrl}, or, when the config carries no base URL,
     * against {@code fallbackBaseUrl} (the remote config service URL when null) with
     * {@code /api/assets} appended. With {@code width} null it resolves to
     * {@code <base>/<bucket>/<hex>.<ext>}; otherwise {@link AssetLoader#url} builds the URL for
     * the width picked by {@link AssetLoader#widthAtLeast}. Null when no source defines
     * {@code key} as an asset reference, or when resolving fails.
     */
    static String getAssetUrl(ConfigStore store, String fallbackBaseUrl, String key, Integer width) {
        try {
            // The reference and its exposure come from one snapshot, even with an apply
            // swapping mid-call.
            final ConfigStore.Snapshot published = store.appliedSnapshot(SECTION);
            // One snapshot is used for both the reference and its exposure record. published may
            // be null, in which case only the bundled defaults can answer.
            final String ref = (String) value(store, published, key, "an asset reference", false, ASSET);
            if (ref == null) {
                return null;
            }
            // The config's assetsBaseUrl wins; otherwise the service URL plus the assets path.
            final String configuredBase = published != null ? published.assetsBaseUrl : null;
            // The configured base is only trimmed. The fallback is trimmed before /api/assets is
            // appended. For example, a service URL ending in /rc/ becomes .../rc/api/assets. With
            // no base at all the result is just /api/assets.
            final String base = trimmed(configuredBase != null
                    ? configuredBase
                    : trimmed(fallbackBaseUrl != null ? fallbackBaseUrl : Sdk.remoteConfigUrl()) + "/api/assets");
            if (width != null) {
                return AssetLoader.url(ref, base, AssetLoader.widthAtLeast(width.intValue()));
            }
            // <base>/<bucket>/<hex>.<ext>: the reference without its scheme.
            return base + "/" + ref.substring(ASSET_SCHEME.length());
        } catch (RuntimeException e) {
            SdkLog.e("remote-config: cannot read '" + key + "' as an asset URL: " + e);
            return null;
        }
    }

    /** {@code base} without trailing slashes, so one separator joins it to the bucket segment. */
    private static String trimmed(String base) {
        String value = base != null ? base : "";
        // Removes every trailing slash, not just one: a// becomes a.
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /** The group handle over {@code store}; {@code fallbackBaseUrl} is passed on to the handle. */
    static RemoteConfigGroup group(ConfigStore store, String fallbackBaseUrl, String path) {
        return new RemoteConfigGroup(store, fallbackBaseUrl, path);
    }

    /** The observed array's handles; see {@link #list} for the fallback order and the failure behavior. */
    static RemoteConfigGroup[] list(ConfigStore store, String fallbackBaseUrl, String path) {
        try {
            final int count = listCount(store, path);
            final RemoteConfigGroup[] elements = new RemoteConfigGroup[count];
            for (int i = 0; i < count; i++) {
                // Each handle addresses one element by index, for example path "items" gives
                // items/0, items/1 and so on, joined by ConfigPath.
                elements[i] = new RemoteConfigGroup(store, fallbackBaseUrl,
                        ConfigPath.join(path, Integer.toString(i)));
            }
            return elements;
        } catch (RuntimeException e) {
            SdkLog.e("remote-config: cannot read '" + path + "' as a list: " + e);
            return new RemoteConfigGroup[0];
        }
    }

    /**
     * The observed array's length: the value under {@code path} in the applied config wins, the
     * bundled defaults answer otherwise, and anything that is not an array counts zero.
     */
    static int listCount(ConfigStore store, String path) {
        final ConfigPath parsed = parse(path);
        if (parsed == null) {
            // parse has already logged the error; an unusable path counts zero elements.
            return 0;
        }
        final JSONObject[] sources = new JSONObject[] {
                store.appliedSection(SECTION), store.defaultSection(SECTION)
        };
        for (JSONObject source : sources) {
            final Object value = parsed.lookup(source);
            if (value instanceof JSONArray) {
                // The first source holding an array decides the count. A non-array in the applied
                // config falls through to the defaults. Unlike the getters, no snapshot is taken
                // and no exposure is recorded.
                return ((JSONArray) value).length();
            }
        }
        return 0;
    }

    static boolean[] getBoolList(ConfigStore store, String path) {
        final List<?> values = list(store, path, "a list of booleans", BOOL);
        final boolean[] result = new boolean[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Boolean) values.get(i)).booleanValue();
        }
        return result;
    }

    static long[] getLongList(ConfigStore store, String path) {
        final List<?> values = list(store, path, "a list of integers", LONG);
        final long[] result = new long[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Long) values.get(i)).longValue();
        }
        return result;
    }

    static double[] getDoubleList(ConfigStore store, String path) {
        final List<?> values = list(store, path, "a list of numbers", DOUBLE);
        final double[] result = new double[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Double) values.get(i)).doubleValue();
        }
        return result;
    }

    static String[] getStringList(ConfigStore store, String path) {
        return list(store, path, "a list of strings", STRING).toArray(new String[0]);
    }

    /** Parses {@code path}, logging an invalid one; null when it cannot be a path. */
    private static ConfigPath parse(String path) {
        final ConfigPath parsed = ConfigPath.parse(path);
        if (parsed == null) {
            SdkLog.e("remote-config: invalid config path '" + path + "': a segment is empty");
        }
        return parsed;
    }

    // --- the getters' fail-safe core: every failure below answers null so the caller falls
    // back to its default, and a log line records that something broke ---

    /** One value from the applied snapshot, converted through {@code kind}. */
    private static Object value(ConfigStore store, String key, String expected, boolean composite, Kind kind) {
        try {
            return value(store, store.appliedSnapshot(SECTION), key, expected, composite, kind);
        } catch (RuntimeException e) {
            SdkLog.e("remote-config: cannot read '" + key + "': " + e);
            return null;
        }
    }

    /**
     * Resolves {@code key} against the applied snapshot, then the bundled defaults, converts
     * through {@code kind} and records the exposure against the snapshot read.
     *
     * @param composite true for JSON and list reads; passed on to the exposure record,
     *        together with whether the applied config answered
     */
    private static Object value(ConfigStore store, ConfigStore.Snapshot published, String key,
            String expected, boolean composite, Kind kind) {
        try {
            final ConfigPath path = parse(key);
            // parse has already logged the invalid path; the caller gets its default.
            if (path == null) {
                return null;
            }
            // Read against the given snapshot, so a concurrent apply can never tear a call in half.
            final JSONObject[] sections = new JSONObject[] {
                    published != null ? published.section : null,
                    store.defaultSection(SECTION)
            };
            final String[] labels = new String[] {"config", "bundled defaults"};
            Object value = null;
            boolean fromApplied = false;
            // Stops at the first source that yields a converted value. A wrong-typed applied value
            // is logged and the bundled defaults are tried next.
            for (int i = 0; i < sections.length && value == null; i++) {
                final Object node = path.lookup(sections[i]);
                if (node != null) {
                    value = kind.convert(node);
                    if (value != null) {
                        // Records whether the applied config answered. A value from the defaults
                        // leaves this false.
                        fromApplied = i == 0;
                    } else {
                        SdkLog.e("remote-config: '" + key
                                + "' in the " + labels[i] + " is not " + expected);
                    }
                }
            }
            // Exposure is recorded whenever a snapshot exists, even when the key resolved to
            // nothing. The composite flag is set only for composite reads answered by the applied
            // config.
            if (published != null) {
                store.markExposed(path.exposureKey(), composite && fromApplied, published.configId);
            }
            return value;
        } catch (RuntimeException e) {
            SdkLog.e("remote-config: cannot read '" + key + "': " + e);
            return null;
        }
    }

    /** A list, resolved and converted as one: an absent value or any wrong-typed element
     *  answers empty, so a list is read whole or not at all. */
    private static List<?> list(ConfigStore store, String path, String expected, final Kind kind) {
        final Object resolved = value(store, path, expected, true, new Kind() {
            @Override
            public Object convert(Object node) {
                if (!(node instanceof JSONArray)) {
                    return null;
                }
                final JSONArray array = (JSONArray) node;
                final List<Object> items = new ArrayList<Object>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    final Object raw = array.opt(i);
                    // A null or wrong-typed element rejects the whole list. For example, [1,"x"]
                    // read as integers answers empty, not [1].
                    final Object item = raw != null ? kind.convert(raw) : null;
                    if (item == null) {
                        return null;
                    }
                    items.add(item);
                }
                return items;
            }
        });
        // The converter above only ever produces a List, so this cast holds.
        return resolved != null ? (List<?>) resolved : Collections.emptyList();
    }

    /** Converts one node; null rejects it. */
    private interface Kind {
        Object convert(Object node);
    }

    private static final Kind BOOL = new Kind() {
        @Override
        public Object convert(Object node) {
            return node instanceof Boolean ? node : null;
        }
    };

    private static final Kind LONG = new Kind() {
        @Override
        public Object convert(Object node) {
            // The integer rule lives in integral, so list reads and single reads agree.
            return integral(node);
        }
    };

    private static final Kind DOUBLE = new Kind() {
        @Override
        public Object convert(Object node) {
            // Any Number is accepted, integers included. For example, 3 reads as 3.0, and a long
            // beyond 2^53 loses precision.
            return node instanceof Number ? Double.valueOf(((Number) node).doubleValue()) : null;
        }
    };

    private static final Kind STRING = new Kind() {
        @Override
        public Object convert(Object node) {
            return node instanceof String ? node : null;
        }
    };

    private static final Kind JSON = new Kind() {
        @Override
        public Object convert(Object node) {
            try {
                final StringBuilder out = new StringBuilder();
                writeJson(out, node);
                return out.toString();
            } catch (JSONException e) {
                // A node that cannot be serialized reads as absent.
                return null;
            }
        }
    };

    /** An asset reference: {@code asset://<bucket>/<hex>.<ext>}; anything else reads as absent. */
    private static final Pattern ASSET_REF =
            Pattern.compile("^" + ASSET_SCHEME + "[^/]+/[0-9a-f]+\\.[a-z0-9]+$");

    private static final Kind ASSET = new Kind() {
        @Override
        public Object convert(Object node) {
            return node instanceof String && ASSET_REF.matcher((String) node).matches() ? node : null;
        }
    };

    /** An integral number as a {@code Long}; a {@code Double} or {@code Float} counts only when
     *  it holds an exact integral value in range, everything else reads as a type mismatch. */
    private static Long integral(Object node) {
        if (node instanceof Integer || node instanceof Long || node instanceof Short
                || node instanceof Byte) {
            return Long.valueOf(((Number) node).longValue());
        }
        if (node instanceof Double || node instanceof Float) {
            final double value = ((Number) node).doubleValue();
            // Accepts only whole values in long range. The lower bound is exactly -2^63, so it is
            // inclusive. The upper bound 2^63 is exclusive, because it is a double that has no
            // long counterpart and the cast would clamp it. NaN fails the rint comparison and
            // infinities fail the range. For example, 3.0 gives 3L, while 3.5 and 1e19 give null.
            if (value == Math.rint(value) && value >= -9223372036854775808d && value < 9223372036854775808d) {
                return Long.valueOf((long) value);
            }
        }
        return null;
    }

    // --- canonical serialization ---

    /**
     * Serializes the JSON tree rooted at {@code node} into {@code out} canonically: object
     * keys sorted at every depth, no whitespace.
     */
    private static void writeJson(StringBuilder out, Object node) throws JSONException {
        if (node instanceof JSONObject) {
            final JSONObject object = (JSONObject) node;
            final List<String> keys = new ArrayList<String>();
            final Iterator<String> it = object.keys();
            while (it.hasNext()) {
                keys.add(it.next());
            }
            // String sort orders by UTF-16 code units, so the key order is the same on every run
            // and device.
            Collections.sort(keys);
            out.append('{');
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                writeString(out, keys.get(i));
                out.append(':');
                writeJson(out, object.opt(keys.get(i)));
            }
            out.append('}');
        } else if (node instanceof JSONArray) {
            final JSONArray array = (JSONArray) node;
            out.append('[');
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                writeJson(out, array.opt(i));
            }
            out.append(']');
        } else if (node instanceof String) {
            writeString(out, (String) node);
        } else if (node instanceof Number) {
            // numberToString throws for NaN or infinite values. The JSON kind then reads the whole
            // value as absent.
            out.append(JSONObject.numberToString((Number) node));
        } else if (node instanceof Boolean) {
            out.append(node.toString());
        } else {
            // JSONObject.NULL and any other non-JSON type are written as null.
            out.append("null");
        }
    }

    /** Minimal JSON string escaping: quotes, backslashes and control characters. */
    private static void writeString(StringBuilder out, String value) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", Integer.valueOf(c)));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }
}

package tech.galdelin.sdk.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * On-disk cache for remote asset files.
 *
 * It is limited to a byte budget (DEFAULT_LIMIT_BYTES by default): storing a file that takes the
 * folder over the limit evicts the least recently used files. A cache hit touches the file's
 * lastModified, which makes last use the eviction order and not the download time.
 */
public final class AssetLoader {

    /** Default size budget of the cache folder in bytes (50 MiB). */
    public static final long DEFAULT_LIMIT_BYTES = 50L * 1024 * 1024;

    /** Scheme of asset references. */
    private static final String SCHEME = "asset://";
    /** A well-formed asset reference: asset://{folder}/{name}.{extension}. */
    private static final Pattern REF =
            Pattern.compile("^asset://[^/]+/[^/]+\\.[a-z0-9]+$");
    /** Standard widths. */
    public static final List<Integer> STANDARD_WIDTHS =
            Collections.unmodifiableList(Arrays.asList(128, 256, 512, 1024, 2048));
    /** Extensions that get an explicit ?w= in the delivery URL. */
    private static final Set<String> SIZED =
            new HashSet<>(Arrays.asList("png", "jpg", "webp"));

    private static final int TIMEOUT_MS = 15_000;
    /** Largest download accepted, in bytes. */
    static final int MAX_ASSET_BYTES = 16 * 1024 * 1024;

    private static final String TMP_SUFFIX = ".tmp";

    /** 1x1 GIF (data URI) returned for a malformed asset reference. */
    public static final String EMPTY_URL =
            "data:image/gif;base64,R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Two daemon threads, shared by every loader, cap concurrent downloads and never keep the
     * process alive.
     */
    private static final ExecutorService DOWNLOADS = Executors.newFixedThreadPool(2, new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        public Thread newThread(Runnable work) {
            Thread thread = new Thread(work, "galdelin-assets-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    private final File directory;
    private final Http.Client http;
    private final long limitBytes;
    private final Object lock = new Object();
    /**
     * URLs queued or downloading, guarded by lock, so prefetch never starts the same URL twice at
     * once.
     */
    private final Set<String> inFlight = new HashSet<>();

    public AssetLoader(File directory, Http.Client http, long limitBytes) {
        this.directory = directory;
        this.http = http;
        this.limitBytes = limitBytes;
    }

    public AssetLoader(File directory, Http.Client http) {
        this(directory, http, DEFAULT_LIMIT_BYTES);
    }

    /** The cache folder of this app. */
    public static File defaultDirectory(Context context) {
        return new File(new File(context.getCacheDir(), "galdelin"), "assets");
    }

    /**
     * Delivery URL for an asset reference; anything that is not an asset:// reference is returned as-is.
     *  - the empty GIF for a malformed reference;
     *  - {base}/{path} for a file without a size (gif, svg, and so on);
     *  - otherwise {base}/{path}?w={width}.
     */
    public static String url(String ref, String baseUrl, int width) {
        if (ref == null || !ref.startsWith(SCHEME)) return ref;
        if (!REF.matcher(ref).matches()) return EMPTY_URL;

        String base = baseUrl == null ? "" : baseUrl;
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);

        String path = ref.substring(SCHEME.length());
        // REF guarantees a dot in the last segment, so the extension is never empty.
        String extension = path.substring(path.lastIndexOf('.') + 1);

        String url = base + "/" + path;
        if (SIZED.contains(extension)) url += "?w=" + width;
        return url;
    }

    /**
     * Smallest standard width that is >= minWidth. If minWidth exceeds all standard widths, it returns the largest.
     */
    public static int widthAtLeast(int minWidth) {
        // Relies on STANDARD_WIDTHS being ascending: e.g. 300 gives 512, zero or less gives 128,
        // 5000 gives 2048.
        for (int standard : STANDARD_WIDTHS) {
            if (standard >= minWidth) return standard;
        }
        return STANDARD_WIDTHS.get(STANDARD_WIDTHS.size() - 1);
    }

    /** File name safe to write files, FNV-1a 64-bit hash of the URL, and the original extension. */
    public static String fileName(String url) {
        // FNV-1a 64-bit offset basis and prime; changing either renames every cache file, so
        // existing entries are no longer found.
        long hash = 0xCBF29CE484222325L;
        for (byte value : url.getBytes(UTF8)) {
            // The mask keeps the byte unsigned; the multiply wraps modulo 2^64, as FNV expects.
            hash = (hash ^ (value & 0xFF)) * 0x100000001B3L;
        }
        String hex = Long.toHexString(hash);
        StringBuilder name = new StringBuilder(16);
        // Left-pads to 16 hex digits so names have a fixed length, e.g. hash 0xabc gives
        // 0000000000000abc.
        for (int i = hex.length(); i < 16; i++) name.append('0');
        name.append(hex);

        // Taken from the URL path, so a query string never lands in the extension; a malformed URL
        // gives a name without one.
        String extension = extension(url);
        if (!extension.isEmpty()) name.append('.').append(extension);
        return name.toString();
    }

    private static String extension(String url) {
        String path;
        try {
            path = new URL(url).getPath();
        } catch (MalformedURLException e) {
            return "";
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** The path of the downloaded file, or null if it is not in the cache. */
    public File cached(String url) {
        if (!isRemote(url)) return null;
        File file = file(url);
        if (!file.isFile()) return null;
        // The touch makes a hit count as recent use for eviction; a failed touch still returns the
        // file.
        if (!file.setLastModified(System.currentTimeMillis())) {
            SdkLog.w("assets: cannot touch " + file.getName());
        }
        return file;
    }

    /** Downloads (asynchronously) any remote URL from the list that is not in the cache yet. */
    public void prefetch(List<String> urls) {
        prefetch(urls, null);
    }

    /**
     * Downloads (asynchronously) any remote URL from the list that is not in the cache yet.
     * done is called after the last download has finished, also when nothing had to be downloaded
     * and also in case of failure; filling the cache is best-effort.
     */
    public void prefetch(List<String> urls, final Runnable done) {
        List<String> pending = new ArrayList<>();
        synchronized (lock) {
            if (urls != null) {
                // LinkedHashSet drops duplicates and keeps order, so a URL listed twice is
                // downloaded once.
                for (String url : new LinkedHashSet<>(urls)) {
                    // Checked under the lock together with the add below, so two concurrent
                    // prefetches cannot both claim a URL.
                    if (!isRemote(url) || inFlight.contains(url) || file(url).isFile()) continue;
                    inFlight.add(url);
                    pending.add(url);
                }
            }
        }
        if (pending.isEmpty()) {
            // done runs on a pool thread here too, so the caller sees the same threading whether
            // or not anything was downloaded.
            if (done != null) DOWNLOADS.execute(done);
            return;
        }

        // Only the task that brings this to zero runs done, so done runs exactly once.
        final AtomicInteger left = new AtomicInteger(pending.size());
        for (final String url : pending) {
            DOWNLOADS.execute(new Runnable() {
                public void run() {
                    try {
                        download(url);
                    } catch (IOException | RuntimeException e) {
                        // Only diagnostics: the file is downloaded again when it is requested.
                        SdkLog.e("assets: not downloaded: " + url + ": " + e.getMessage());
                    } finally {
                        // Cleared even on failure, so a later prefetch can try the URL again.
                        synchronized (lock) { inFlight.remove(url); }
                        if (left.decrementAndGet() == 0 && done != null) runQuietly(done);
                    }
                }
            });
        }
    }

    /**
     * The file content: from cache or, if it is missing or unreadable, downloaded.
     * Throws if the URL is not remote or if the download fails.
     */
    public byte[] load(String url) throws IOException {
        if (!isRemote(url)) throw new IOException("not a remote URL: " + url);

        // cached also touches the file as used.
        File cachedFile = cached(url);
        if (cachedFile != null) {
            try {
                return read(cachedFile);
            } catch (IOException e) {
                // The download below replaces the unreadable file.
                SdkLog.e("assets: cannot read " + cachedFile.getName() + ", downloading again: " + e);
            }
        }
        // load does not consult inFlight, so it may download a URL that a prefetch is fetching at
        // the same time.
        return download(url);
    }

    private byte[] download(String url) throws IOException {
        Http.Response response = http.send("GET", url, null, null, TIMEOUT_MS, MAX_ASSET_BYTES);
        // Only 200 is stored; any other status, including other 2xx codes, is an error.
        if (response.code != 200) throw new IOException("status " + response.code);

        // store only logs its failures, so the bytes are returned even when they could not be
        // cached.
        store(response.data, url);
        return response.data;
    }

    private static boolean isRemote(String url) {
        return url != null && (url.startsWith("https://") || url.startsWith("http://"));
    }

    private File file(String url) {
        return new File(directory, fileName(url));
    }

    private void store(byte[] data, String url) {
        // The lock serializes writes and eviction within this loader, so evict never sees another
        // store half done.
        synchronized (lock) {
            File destination = file(url);
            // Write to a temporary file and rename it, so no partial file is ever visible under the final name.
            File temporary = new File(directory, UUID.randomUUID() + TMP_SUFFIX);
            try {
                // mkdirs fails if another thread or process created the folder first; the second
                // isDirectory check accepts that case.
                if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
                    SdkLog.e("assets: cannot create the cache folder " + directory);
                    return;
                }

                FileOutputStream out = new FileOutputStream(temporary);
                try { out.write(data); } finally { out.close(); }

                if (!temporary.renameTo(destination)) {
                    SdkLog.e("assets: cannot rename an asset into place");
                    temporary.delete();
                    return;
                }
            } catch (IOException | RuntimeException error) {
                // Not cached this time: a later download tries again.
                SdkLog.e("assets: cannot save an asset: " + error);
                temporary.delete();
                return;
            }
            // Runs after each successful store; the new file is the most recent and is evicted
            // last, but it is deleted too if it alone exceeds the limit.
            evict();
        }
    }

    /** Delete the least recently used files until the size of the folder returns within the limit. */
    private void evict() {
        File[] entries = directory.listFiles();
        if (entries == null) return;

        List<File> files = new ArrayList<>();
        long total = 0;
        for (File entry : entries) {
            // .tmp is owned by a save in progress, it must not disappear under its feet.
            if (!entry.isFile() || entry.getName().endsWith(TMP_SUFFIX)) continue;
            files.add(entry);
            total += entry.length();
        }
        if (total <= limitBytes) return;

        // lastModified is read once for each file: a comparator reading it repeatedly could see a file
        // touched in between and sort inconsistently.
        final Map<File, Long> modified = new HashMap<>();
        for (File file : files) modified.put(file, file.lastModified());
        Collections.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                long ta = modified.get(a), tb = modified.get(b);
                return ta < tb ? -1 : (ta == tb ? 0 : 1);
            }
        });

        for (File file : files) {
            if (total <= limitBytes) break;
            // Size is read before deleting, since a deleted file reports length 0.
            long size = file.length();
            if (file.delete()) {
                total -= size;
            } else {
                SdkLog.e("assets: cannot evict " + file.getName());
            }
        }
    }

    private static byte[] read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void runQuietly(Runnable callback) {
        try {
            callback.run();
        } catch (RuntimeException error) {
            SdkLog.e("assets: prefetch callback failed: " + error);
        }
    }
}

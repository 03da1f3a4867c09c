/*
 * Serves assets from a local test backend and loads them through AssetLoader with a client that
 * counts each real HTTP call before handing it to Http.DEFAULT. A load served from the cache adds
 * no download, so the count shows when the cache was hit. The second test also sets file
 * modification times by hand to fix which cached file is least recently used when the size limit
 * forces an eviction.
 */
package tech.galdelin.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tech.galdelin.stubs.Backend;

/** The asset cache over Http.DEFAULT against the stand-in's asset path; downloads are counted. */
@RunWith(RobolectricTestRunner.class)
public class AssetLoaderTest {

    /**
     * Each test gets its own cache folder.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Created per test instance and closed after each test.
     */
    private final Backend backend = new Backend(TestSdk.KEY);
    private final AtomicInteger downloads = new AtomicInteger();
    private final Http.Client counting = (method, url, key, body, timeout, max) -> {
        downloads.incrementAndGet();
        return Http.DEFAULT.send(method, url, key, body, timeout, max);
    };

    /**
     * Declares Exception because the field initialisers, the Backend among them, run in it.
     */
    public AssetLoaderTest() throws Exception {}

    @After
    public void close() {
        backend.close();
    }

    /**
     * Every asset served this way is 100 bytes, which the size limit in the second test is
     * measured against.
     */
    private String serve(String name) {
        backend.serveAsset("b/" + name, new byte[100]);
        return backend.url() + "/api/assets/b/" + name;
    }

    @Test
    public void loadDownloadsOnceThenServesFromTheCache() throws Exception {
        byte[] bytes = {4, 5, 6};
        backend.serveAsset("b/0a.png", bytes);
        // A query string on the URL; the same URL is loaded twice.
        String url = backend.url() + "/api/assets/b/0a.png?w=256";
        AssetLoader loader = new AssetLoader(folder.getRoot(), counting);
        assertArrayEquals(bytes, loader.load(url));
        assertArrayEquals(bytes, loader.load(url));
        // The second load is a cache hit.
        assertEquals(1, downloads.get());
    }

    @Test
    public void prefetchFillsTheCacheAndStoringPastTheLimitEvictsTheLeastRecentlyUsed() throws Exception {
        String first = serve("1.png"), second = serve("2.png"), third = serve("3.png");
        // A 250-byte limit holds two of the 100-byte assets (200) but not three (300).
        AssetLoader loader = new AssetLoader(folder.getRoot(), counting, 250);
        CountDownLatch done = new CountDownLatch(1);
        // first appears twice but is downloaded once, so two downloads for three entries.
        loader.prefetch(List.of(first, second, first), done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(2, downloads.get());
        // first downloaded earlier, then used again: second is now the least recently used
        assertTrue(loader.cached(first).setLastModified(1_000_000) && loader.cached(second).setLastModified(2_000_000));
        // A cache hit: the count stays at 2 and first becomes the most recently used.
        loader.load(first);
        // The third download brings the cache to 300 bytes, past 250, so second, now the oldest,
        // is evicted.
        loader.load(third);
        assertEquals(3, downloads.get());
        assertNotNull(loader.cached(first));
        assertNull(loader.cached(second));
        assertNotNull(loader.cached(third));
    }
}

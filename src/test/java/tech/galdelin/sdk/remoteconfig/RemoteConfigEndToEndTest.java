package tech.galdelin.sdk.remoteconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.galdelin.sdk.analytics.Analytics;
import tech.galdelin.sdk.core.AssetLoader;
import tech.galdelin.sdk.core.ConfigStore;
import tech.galdelin.sdk.core.Http;
import tech.galdelin.sdk.core.Sdk;
import tech.galdelin.sdk.core.TestSdk;
import tech.galdelin.stubs.Backend;

/** Jobs 9 to 11 through Sdk.init and the stand-in: one test, since Sdk.init runs once a JVM. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigEndToEndTest {

    private static final String CONFIG_A = "{\"config_id\":\"cfg-a\",\"exposures\":{\"game/difficulty\":\"hard-variant\"},"
            + "\"sections\":{\"ads\":{\"enabled\":false},\"game\":{\"hard\":true,\"lives\":3,\"speed\":2.5,"
            + "\"title\":\"Spring\",\"difficulty\":{\"level\":\"hard\"},\"icon\":\"asset://icons/00ff.png\","
            + "\"shop\":{\"slots\":4,\"items\":[{\"sku\":\"gem\"},{\"sku\":\"coin\",\"price\":1}]},"
            + "\"tiers\":[10,20],\"flags\":[true,false],\"weights\":[0.5,1],\"names\":[\"a\",\"b\"],\"mixed\":[1,\"x\"]}}}";
    private static final String CONFIG_B =
            "{\"config_id\":\"cfg-b\",\"exposures\":{},\"sections\":{\"game\":{\"title\":\"Summer\"}}}";

    @Test
    public void fetchActivatePollReadAndReload() throws Exception {
        try (Backend backend = new Backend(TestSdk.KEY)) {
            backend.serveConfig(new JSONObject(CONFIG_A));
            byte[] icon = {1, 2, 3};
            backend.serveAsset("icons/00ff.png", icon);
            TestSdk.init(RuntimeEnvironment.getApplication(), backend.url(), false); // background: no poll yet
            List<String> pending = new CopyOnWriteArrayList<>();
            List<String> activated = new CopyOnWriteArrayList<>();
            List<Boolean> fetched = new CopyOnWriteArrayList<>();
            RemoteConfig.setOnPending(pending::add);
            RemoteConfig.setOnActivated(activated::add);

            // fetch: a new config, pending, heard on the main looper; activate applies it
            RemoteConfig.fetch(fetched::add);
            await(() -> fetched.size() == 1);
            assertEquals(List.of(true), fetched);
            assertEquals("cfg-a", ConfigStore.get().pendingId());
            assertEquals(List.of("cfg-a"), pending);
            assertNull(RemoteConfig.configId());
            assertTrue(RemoteConfig.activate());
            idle();
            assertEquals(List.of("cfg-a"), activated);
            assertEquals("cfg-a", RemoteConfig.configId());

            // the same config again: 304, false
            RemoteConfig.fetch(fetched::add);
            await(() -> fetched.size() == 2);
            assertEquals(false, fetched.get(1));

            // reads: applied config, then the bundled defaults, then the caller's default
            assertTrue(RemoteConfig.getBool("hard", false));
            assertEquals(3, RemoteConfig.getLong("lives", 0));
            assertEquals(2.5, RemoteConfig.getDouble("speed", 0), 0);
            assertEquals("Spring", RemoteConfig.getString("title", null));
            assertEquals(7, RemoteConfig.getLong("bonus", 0));
            assertEquals(9, RemoteConfig.getLong("title", 9));
            assertEquals("none", RemoteConfig.getString("absent", "none"));
            RemoteConfigGroup shop = RemoteConfig.group("shop");
            assertEquals(4, shop.getLong("slots", 0));
            assertEquals("gems", shop.getString("currency", null));
            RemoteConfigGroup[] items = shop.list("items");
            assertEquals(2, items.length);
            assertEquals(1, items[1].getLong("price", 0));
            assertEquals("coin", RemoteConfig.list("shop.items")[1].getString("sku", null));
            assertArrayEquals(new long[] {10, 20}, RemoteConfig.getLongList("tiers"));
            assertArrayEquals(new boolean[] {true, false}, RemoteConfig.getBoolList("flags"));
            assertArrayEquals(new double[] {0.5, 1}, RemoteConfig.getDoubleList("weights"), 0);
            assertArrayEquals(new String[] {"a", "b"}, RemoteConfig.getStringList("names"));
            assertEquals(0, RemoteConfig.getLongList("mixed").length);
            assertFalse(RemoteConfig.section("ads").getBoolean("enabled"));
            assertEquals("sale", RemoteConfig.section("promo").getString("banner"));

            // exposures: a listed path read twice sends one choice_exposed
            assertEquals("{\"level\":\"hard\"}", RemoteConfig.getJson("difficulty"));
            assertEquals("hard", RemoteConfig.getString("difficulty.level", null));
            Analytics.track("marker");
            Analytics.flush();
            assertNotNull(backend.awaitEvent("marker", 10_000)); // queued after the reads: all before it arrived
            long exposures = backend.events().stream()
                    .filter(e -> e.optString("event_type").equals("choice_exposed")).count();
            assertEquals(1, exposures);
            assertEquals("hard-variant", backend.awaitEvent("choice_exposed", 0)
                    .getJSONObject("properties").getString("choice"));

            // asset URLs on the stand-in's asset path, downloaded by AssetLoader
            String url = backend.url() + "/api/assets/icons/00ff.png";
            assertEquals(url, RemoteConfig.getAssetUrl("icon"));
            assertEquals(url + "?w=512", RemoteConfig.getAssetUrl("icon", 300));
            File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "assets");
            assertArrayEquals(icon, new AssetLoader(cache, Http.DEFAULT).load(RemoteConfig.getAssetUrl("icon", 300)));

            // apply immediately: the poll started by the foreground applies a newly served config
            RemoteConfig.setApplyMode(RemoteConfig.APPLY_IMMEDIATELY);
            backend.serveConfig(new JSONObject(CONFIG_B));
            Robolectric.buildActivity(Activity.class).setup();
            await(() -> "cfg-b".equals(RemoteConfig.configId()));
            idle();
            assertEquals(List.of("cfg-a", "cfg-b"), activated);
            assertEquals(List.of("cfg-a"), pending);

            // restart: the stored config is applied again
            ConfigStore.get().load(Sdk.filesDir(), null);
            assertEquals("cfg-b", ConfigStore.get().appliedId());
            assertEquals("Summer", RemoteConfig.getString("title", null));
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, at most 10 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }
}

/*
 * Drives the whole analytics path through Sdk.init against a local Backend. The game's own events,
 * the helper-class events and the SDK's generated events are tracked, flushed, and read back
 * grouped by event_type. The assertions check the common columns, the dropping of reserved and
 * non-object events, the merged set_state values, and the show, view and attempt ids that related
 * events share. The app version and a stored remote config are set up before init, because init
 * reads both.
 */
package tech.galdelin.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.galdelin.sdk.core.Attribution;
import tech.galdelin.sdk.core.LinkedId;
import tech.galdelin.sdk.core.Sdk;
import tech.galdelin.sdk.core.TestSdk;
import tech.galdelin.stubs.Backend;

/** Jobs 4 to 8 through Sdk.init and the stand-in ingest: the game's and the SDK's own events. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsEndToEndTest {

    @Test
    public void gameAndSdkEventsReachTheIngest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Must be set before init, which reads versionName once into appVersion.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .versionName = "1.2.3";
        // A config stored by an earlier run is the applied one from the start.
        File folder = new File(app.getFilesDir(), "galdelin");
        // assertTrue fails if the folder already exists, since mkdirs then returns false; the
        // stored cfg-7 is expected as config_id on the events.
        assertTrue(folder.mkdirs());
        Files.writeString(new File(folder, "remote-config.json").toPath(),
                "{\"config_id\":\"cfg-7\",\"sections\":{},\"exposures\":{}}");

        try (Backend backend = new Backend(TestSdk.KEY)) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            TestSdk.init(activity, backend.url(), false);

            // The value is a JSON literal, so the string needs its own quotes; the level_up check
            // later reads it back as plain gold.
            Analytics.setCommonColumn("tier", "\"gold\"");
            Analytics.track("level_up", "{\"level\":3}");
            // AqEvent builds the properties directly; the null inside the String array survives as
            // a JSON null, as the tags check shows.
            new AqEvent("chest_open").put("coins", 5L).put("tags", new String[] {"a", null}).track();
            Analytics.track("app_open", "{\"mine\":true}");   // reserved: dropped
            Analytics.track("bad_body", "[1]");               // not an object: dropped
            Sdk.linkId(LinkedId.APPSFLYER, "af-1");
            // The status is sent as Organic and is expected lowercased in set_state.
            Attribution.setAppsFlyerConversionData("{\"media_source\":\"ads\",\"af_status\":\"Organic\"}");

            Analytics.Tutorial.start("intro");
            Analytics.Tutorial.complete("intro");
            Analytics.Tutorial.failed("crafting", "smelt", "quit", 3, "closed app");
            Analytics.Ads.show("rewarded", "menu", "unit-1", "max", true, null);
            Analytics.Ads.displayed("unit-1", "admob");
            Analytics.Ads.rewarded("unit-1");
            Analytics.Storefront.open("shop");
            Analytics.Storefront.shown("shop", "main", 2);
            Analytics.Storefront.offerClicked("shop", "o1", "sku");
            Analytics.Purchase.start("gems_100", "{\"placement\":\"shop\"}");
            Analytics.Purchase.storeCompleted("gems_100", "tx-1", 0.99, "USD");
            Analytics.Economy.earn("gems", 100, 100, "purchase", null);
            Analytics.Purchase.granted("gems_100");
            Analytics.Storefront.closed("shop", "player");
            // Pushes what is queued without waiting for the regular interval.
            Analytics.flush();

            // storefront_close is the last event the game tracks, so the test waits up to 20
            // seconds for it before reading what the Backend holds.
            assertNotNull(backend.awaitEvent("storefront_close", 20_000));
            Map<String, List<JSONObject>> byType = new HashMap<>();
            for (JSONObject event : backend.events()) {
                byType.computeIfAbsent(event.getString("event_type"), k -> new ArrayList<>()).add(event);
            }

            JSONObject level = one(byType, "level_up");
            assertEquals(3, level.getJSONObject("properties").getInt("level"));
            assertEquals("gold", level.getString("tier"));
            // The common columns: the SDK's resolved user id, platform android, the version and
            // the stored config id set up above.
            assertEquals(Sdk.userId(), level.getString("user_id"));
            assertEquals("android", level.getString("platform"));
            assertEquals("1.2.3", level.getString("app_version"));
            assertEquals("cfg-7", level.getString("config_id"));
            // event_id must be a lowercase hyphenated UUID with version digit 7 and a variant
            // digit of 8, 9, a or b; timestamp must be UTC with milliseconds, the form
            // Rfc3339.dateTime writes.
            assertTrue(level.getString("event_id").matches(
                    "[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}"));
            assertTrue(level.getString("timestamp").matches(
                    "\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
            JSONObject chest = one(byType, "chest_open").getJSONObject("properties");
            assertEquals(5, chest.getInt("coins"));
            assertEquals("[\"a\",null]", chest.getJSONArray("tags").toString());
            assertFalse(byType.containsKey("bad_body"));
            // The SDK's own app_open only, not the game's.
            assertTrue(one(byType, "app_open").getJSONObject("properties").getBoolean("cold"));

            // set_state may arrive as several events; their properties are merged in arrival
            // order, a later value for a key replacing an earlier one.
            JSONObject state = new JSONObject();
            for (JSONObject event : byType.get("set_state")) {
                JSONObject props = event.getJSONObject("properties");
                for (Iterator<String> keys = props.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    state.put(key, props.get(key));
                }
            }
            // Keys are dotted paths: the linked AppsFlyer id, the attribution fields with the
            // status lowercased, and the wallet balance from Economy.earn.
            assertEquals("af-1", state.getString("ids.appsflyer_id"));
            assertEquals("ads", state.getString("appsflyer.media_source"));
            assertEquals("organic", state.getString("appsflyer.status"));
            assertEquals(100, state.getLong("wallet.gems"));

            assertEquals("intro", props(byType, "tutorial_complete").getString("tutorial"));
            JSONObject failed = props(byType, "tutorial_failed");
            assertEquals("quit", failed.getString("reason"));
            assertEquals("smelt", failed.getString("step"));
            // The ad events share the show_id that Ads.show produced.
            String show = props(byType, "ad_show").getString("show_id");
            assertEquals(show, props(byType, "ad_displayed").getString("show_id"));
            assertEquals(show, props(byType, "ad_rewarded").getString("show_id"));
            // Each storefront event, and the purchase_start made while the storefront was open,
            // carries the open's view_id.
            String view = props(byType, "storefront_open").getString("view_id");
            for (String type : new String[] {"storefront_shown", "offer_click", "storefront_close", "purchase_start"}) {
                assertEquals(type, view, props(byType, type).getString("view_id"));
            }
            // The purchase steps share purchase_start's attempt_id. currency_earn, tracked between
            // store completion and grant, carries both that attempt_id and the earlier ad's
            // show_id.
            String attempt = props(byType, "purchase_start").getString("attempt_id");
            assertEquals(attempt, props(byType, "purchase_store_completed").getString("attempt_id"));
            assertEquals(attempt, props(byType, "purchase_granted").getString("attempt_id"));
            JSONObject earn = props(byType, "currency_earn");
            assertEquals(attempt, earn.getString("attempt_id"));
            assertEquals(show, earn.getString("show_id"));
        }
    }

    /**
     * Fails, naming the type, unless exactly one event of that type arrived, and returns it.
     */
    private static JSONObject one(Map<String, List<JSONObject>> byType, String type) {
        List<JSONObject> events = byType.get(type);
        assertNotNull(type, events);
        assertEquals(type, 1, events.size());
        return events.get(0);
    }

    /**
     * The properties object of that single event.
     */
    private static JSONObject props(Map<String, List<JSONObject>> byType, String type) throws Exception {
        return one(byType, type).getJSONObject("properties");
    }
}

/*
 * Runs GameActivity under Robolectric against a local Backend that answers as both the ingest and
 * the remote-config server, then prints what came back. The manifest meta-data is patched before
 * the activity is built, because Sdk.init reads it during onCreate. The test then pumps the main
 * looper until the purchase callback has fired, and waits for the level_up event to reach the
 * Backend.
 */
package tech.galdelin.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.galdelin.stubs.Backend;

/** Runs GameActivity under Robolectric, the host here, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    /**
     * Lets the example run as a plain program: each failure's stack trace is printed, and the exit
     * code is 0 only when the test passed.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(RunExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Try-with-resources closes the Backend even when a later step throws.
        try (Backend backend = new Backend(GameActivity.CLIENT_KEY)) {
            // The settings an app's manifest gives; the stand-in's port is known only now.
            Bundle meta = new Bundle();
            meta.putString("tech.galdelin.sdk.ingest_url", backend.url());
            meta.putString("tech.galdelin.sdk.remote_config_url", backend.url());
            meta.putBoolean("tech.galdelin.sdk.fake_store", true);
            String app = RuntimeEnvironment.getApplication().getPackageName();
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .getInternalMutablePackageInfo(app).applicationInfo.metaData = meta;

            GameActivity game = Robolectric.buildActivity(GameActivity.class).create().start().resume().get();
            long end = System.currentTimeMillis() + 20_000;
            // Robolectric's main looper runs only when idled, so the loop drains it every 20 ms
            // until the volatile purchaseResult is set or 20 seconds pass; after a timeout it is
            // still null and prints as such.
            while (game.purchaseResult == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            JSONObject levelUp = backend.awaitEvent("level_up", 20_000);

            System.out.println("config level_cap: " + game.levelCap);
            System.out.println("purchase result: " + game.purchaseResult);
            System.out.println("level_up at the ingest: " + levelUp);
            System.out.println("events at the ingest:");
            for (JSONObject event : backend.events()) {
                System.out.println("  " + event.optString("event_type") + " " + event.optString("user_id"));
            }
        }
    }
}

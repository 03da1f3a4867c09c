package tech.galdelin.example;

import android.app.Activity;
import android.os.Bundle;

import tech.galdelin.sdk.analytics.Analytics;
import tech.galdelin.sdk.billing.Billing;
import tech.galdelin.sdk.core.Sdk;
import tech.galdelin.sdk.remoteconfig.RemoteConfig;

/** What a game does with the SDK, and no more. */
public class GameActivity extends Activity {

    static final String CLIENT_KEY = "example-client-key";

    long levelCap;
    volatile String purchaseResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Sdk.init(this, CLIENT_KEY);
        Billing.setPurchaseHandler((productId, done) -> {
            // The game grants the product here, then tells the SDK it is handled.
            done.done();
        });
        Analytics.track("level_up", "{\"level\":3}");
        levelCap = RemoteConfig.getLong("level_cap", 10);
        Billing.purchase(this, "gems_100", "{\"placement\":\"shop\"}", result -> purchaseResult = result);
    }
}

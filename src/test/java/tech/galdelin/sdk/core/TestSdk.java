package tech.galdelin.sdk.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

/** Gives the test app the SDK's settings, pointing at a backend on this machine, and inits it. */
public final class TestSdk {

    public static final String KEY = "test-client-key";

    private TestSdk() {}

    /** Sets the meta-data of the test app: both URLs at {@code baseUrl}. */
    public static void settings(String baseUrl, boolean fakeStore) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putString(Sdk.INGEST_URL, baseUrl);
        meta.putString(Sdk.REMOTE_CONFIG_URL, baseUrl);
        meta.putBoolean(Sdk.FAKE_STORE, fakeStore);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = meta;
    }

    /** Sets the settings and inits the SDK with {@code context} (the app, or an activity). */
    public static void init(Context context, String baseUrl, boolean fakeStore) {
        settings(baseUrl, fakeStore);
        Sdk.init(context, KEY);
    }
}

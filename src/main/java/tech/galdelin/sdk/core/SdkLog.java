/*
 * Sends the SDK's debug, info, warning and error messages to android.util.Log under the single tag
 * GaldelinSdk, so one filter shows them.
 */
package tech.galdelin.sdk.core;

import android.util.Log;

/** The SDK's log lines, all under one tag. */
public final class SdkLog {

    static final String TAG = "GaldelinSdk";

    private SdkLog() {}

    public static void d(String message) { Log.d(TAG, message); }

    public static void i(String message) { Log.i(TAG, message); }

    public static void w(String message) { Log.w(TAG, message); }

    public static void e(String message) { Log.e(TAG, message); }
}

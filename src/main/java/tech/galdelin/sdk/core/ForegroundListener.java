package tech.galdelin.sdk.core;

/**
 * Receives the app's foreground and background transitions.
 */
public interface ForegroundListener {

    /** The app came to the screen. */
    void onForeground();

    /** The app left the screen. */
    void onBackground();
}

package tech.galdelin.sdk.core;

/**
 * Listener notified when a config has become the applied one.
 */
public interface ActivationListener {
    /**
     * Called when a config is applied; it carries no data about the config.
     */
    void onActivated();
}

package tech.galdelin.sdk.core;

/**
 * Listener notified when the device has been activated.
 */
public interface ActivationListener {
    /**
     * Called when the device is activated; it carries no data about the activation.
     */
    void onActivated();
}

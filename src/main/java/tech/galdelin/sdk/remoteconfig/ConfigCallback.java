package tech.galdelin.sdk.remoteconfig;

/**
 * Receives the id of an applied config.
 */
public interface ConfigCallback {
    /**
     * Invoked with the applied config id.
     */
    void onConfig(String configId);
}

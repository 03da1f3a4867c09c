package tech.galdelin.sdk.remoteconfig;

/**
 * Called with the outcome of an explicit fetch.
 */
public interface FetchCallback {

    /**
     * Result of a request: {@code true} when a new config has been fetched and is pending
     * activation; {@code false} otherwise.
     */
    void onFetched(boolean newConfig);
}

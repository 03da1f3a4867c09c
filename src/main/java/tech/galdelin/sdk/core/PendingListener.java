package tech.galdelin.sdk.core;

/**
 * Receives the stage name of a purchase that is waiting.
 */
public interface PendingListener {
    void onPending(String stage);
}

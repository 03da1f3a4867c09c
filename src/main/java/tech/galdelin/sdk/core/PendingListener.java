package tech.galdelin.sdk.core;

/**
 * Receives the id of a received config that is now pending.
 */
public interface PendingListener {
    void onPending(String configId);
}

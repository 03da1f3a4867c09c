/*
 * Receives the user id once UserIds knows it.
 */
package tech.galdelin.sdk.core;

public interface UserIdCallback {
    void onUserId(String userId);
}

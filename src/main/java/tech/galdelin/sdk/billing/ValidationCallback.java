package tech.galdelin.sdk.billing;

/**
 * Receives the result of a validation as a JSON string.
 */
public interface ValidationCallback {

    /**
     * Called with the validation result serialized as JSON text.
     */
    void onResult(String json);
}

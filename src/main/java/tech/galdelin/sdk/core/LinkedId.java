package tech.galdelin.sdk.core;

/**
 * Keys for linked ids, all {@code "ids."}-prefixed.
 */
public final class LinkedId {

    /** The AppsFlyer id. */
    public static final String APPSFLYER = "ids.appsflyer_id";

    /** The game account id. */
    public static final String GAME_ACCOUNT = "ids.game_account_id";

    /**
     * No instances: the class only holds key constants.
     */
    private LinkedId() {
    }
}

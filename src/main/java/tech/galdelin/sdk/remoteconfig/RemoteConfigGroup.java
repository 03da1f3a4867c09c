package tech.galdelin.sdk.remoteconfig;

import tech.galdelin.sdk.core.ConfigStore;

/**
 * A relative-path view over one group of the remote config.
 *
 * <p>Relative paths are joined onto the group's location with a {@code .} separator and resolved
 * like the equivalent absolute paths.
 */
public final class RemoteConfigGroup {

    private final ConfigStore store;
    private final String remoteConfigUrl;
    private final String path;

    /**
     * @param store           the config store
     * @param remoteConfigUrl the Remote Config base URL
     * @param path            the group's absolute location
     */
    RemoteConfigGroup(ConfigStore store, String remoteConfigUrl, String path) {
        this.store = store;
        this.remoteConfigUrl = remoteConfigUrl;
        this.path = path;
    }

    /** The group's absolute location in the remote config. */
    public String path() {
        return path;
    }

    /**
     * A null key gives a null path; an empty key addresses the group itself.
     */
    private String at(String key) {
        return ConfigPath.join(path, key);
    }

    public boolean getBool(String key, boolean fallback) {
        return RemoteConfig.getBool(store, at(key), fallback);
    }

    public long getLong(String key, long fallback) {
        return RemoteConfig.getLong(store, at(key), fallback);
    }

    public double getDouble(String key, double fallback) {
        return RemoteConfig.getDouble(store, at(key), fallback);
    }

    public String getString(String key, String fallback) {
        return RemoteConfig.getString(store, at(key), fallback);
    }

    public String getJson(String key) {
        return RemoteConfig.getJson(store, at(key));
    }

    public String getAssetUrl(String key) {
        // A null width asks for the URL without a width.
        return RemoteConfig.getAssetUrl(store, remoteConfigUrl, at(key), null);
    }

    public String getAssetUrl(String key, int width) {
        return RemoteConfig.getAssetUrl(store, remoteConfigUrl, at(key), Integer.valueOf(width));
    }

    /**
     * The nested group's location is this group's location joined with key, so groups nest to any
     * depth.
     */
    public RemoteConfigGroup group(String key) {
        return RemoteConfig.group(store, remoteConfigUrl, at(key));
    }

    public RemoteConfigGroup[] list(String key) {
        return RemoteConfig.list(store, remoteConfigUrl, at(key));
    }

    public boolean[] getBoolList(String key) {
        return RemoteConfig.getBoolList(store, at(key));
    }

    public long[] getLongList(String key) {
        return RemoteConfig.getLongList(store, at(key));
    }

    public double[] getDoubleList(String key) {
        return RemoteConfig.getDoubleList(store, at(key));
    }

    public String[] getStringList(String key) {
        return RemoteConfig.getStringList(store, at(key));
    }

    @Override
    public String toString() {
        return "RemoteConfigGroup(" + path + ")";
    }
}

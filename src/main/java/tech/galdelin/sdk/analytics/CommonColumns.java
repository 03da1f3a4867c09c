package tech.galdelin.sdk.analytics;

import java.util.HashMap;
import java.util.Map;

import tech.galdelin.sdk.core.SdkLog;

/**
 * The SDK-wide common columns: {@code name -> parsed JSON value}. Guarded by its own monitor so
 * concurrent sets and snapshots are safe.
 */
final class CommonColumns {

  private final Object lock = new Object();
  private final Map<String, Object> values = new HashMap<>();

  /**
   * Sets one common column. {@code valueJson == null} removes it. A value that is not valid JSON is
   * logged and nothing is stored.
   */
  void set(String name, String valueJson) {
    if (name == null || name.isEmpty()) {
      SdkLog.e("analytics: common column ignored, name is empty");
      return;
    }

    // A null value removes the column. Invalid JSON leaves any earlier value unchanged.
    if (valueJson == null) {
      synchronized (lock) { values.remove(name); }
      return;
    }

    final Object value;
    try {
      // Parsing happens outside the lock, so a slow parse never blocks a concurrent snapshot.
      value = AqJson.parse(valueJson);
    } catch (Exception failure) {
      SdkLog.e("analytics: common column '" + name + "' ignored, value is not valid JSON: "
              + failure.getMessage());
      return;
    }

    synchronized (lock) { values.put(name, value); }
  }

  /** A copy of the current common columns. */
  Map<String, Object> snapshot() {
    synchronized (lock) {
      // This is a shallow copy. Later sets don't affect a snapshot, but parsed objects and arrays
      // inside it are the same instances as in the map.
      return new HashMap<>(values);
    }
  }
}

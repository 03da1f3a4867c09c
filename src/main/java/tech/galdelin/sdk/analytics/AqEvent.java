package tech.galdelin.sdk.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.galdelin.sdk.core.SdkLog;

/**
 * One mutable builder for a single event's properties object.
 *
 * <p>{@link #track()} snapshots the current properties and queues the event. Setting a property to
 * {@code null} removes it.
 */
public final class AqEvent {
  private final String eventType;
  /**
   * Insertion order is kept, so output follows the first put of each name. Re-setting a name keeps
   * its original position.
   */
  private final Map<String, Object> properties = new LinkedHashMap<>();

  public AqEvent(String eventType) {
    this.eventType = eventType;
  }

  /** Sets one string property. */
  public AqEvent put(String name, String value) {
    return set(name, value);
  }

  /** Sets one long property. */
  public AqEvent put(String name, long value) {
    return set(name, value);
  }

  /** Sets one double property; a non-finite value collapses to JSON null. */
  public AqEvent put(String name, double value) {
    // NaN and the infinities have no JSON number form, so they are stored as JSON null instead.
    return set(name, number(value));
  }

  /** Sets one bool property. */
  public AqEvent put(String name, boolean value) {
    return set(name, value);
  }

  /** Sets one string-array property (a null element renders as JSON null). */
  public AqEvent put(String name, String[] values) {
    if (values == null) return set(name, null);
    JSONArray array = new JSONArray();
    // A null element is stored as JSONObject.NULL so the array keeps its length and each element's
    // index.
    for (String value : values) array.put(value == null ? JSONObject.NULL : value);
    return set(name, array);
  }

  /** Sets one long-array property. */
  public AqEvent put(String name, long[] values) {
    if (values == null) return set(name, null);
    JSONArray array = new JSONArray();
    for (long value : values) array.put(value);
    return set(name, array);
  }

  /** Sets one double-array property; non-finite members collapse to null. */
  public AqEvent put(String name, double[] values) {
    if (values == null) return set(name, null);
    JSONArray array = new JSONArray();
    for (double value : values) array.put(number(value));
    return set(name, array);
  }

  /** Sets one bool-array property. */
  public AqEvent put(String name, boolean[] values) {
    if (values == null) return set(name, null);
    JSONArray array = new JSONArray();
    for (boolean value : values) array.put(value);
    return set(name, array);
  }

  /** Stores one parsed JSON value; invalid JSON is logged and ignored. */
  public AqEvent putJson(String name, String jsonValue) {
    // A null value removes the property. Invalid JSON, by contrast, leaves any earlier value in
    // place.
    if (jsonValue == null) return set(name, null);
    final Object parsed;
    try {
      parsed = AqJson.parse(jsonValue);
    } catch (Exception failure) {
      SdkLog.e(
          "analytics: property '"
              + name
              + "' of event '"
              + eventType
              + "' ignored, value is not valid JSON: "
              + failure.getMessage());
      return this;
    }
    return set(name, parsed);
  }

  /** Queues this event with the millisecond wall clock read at track-call time. */
  public void track() {
    try
    {
      // This check is needed here because the three-argument Analytics.track does not refuse
      // reserved names.
      if (Analytics.refused(eventType)) return;
      // properties() builds a new object on each call, so later puts on this builder do not change
      // an event already queued.
      Analytics.track(eventType, properties(), System.currentTimeMillis());
    }
    catch (JSONException failure) { SdkLog.e("analytics: event '" + eventType + "' dropped: " + failure.getMessage()); }
    catch (RuntimeException failure) { SdkLog.e("analytics: event '" + eventType + "' dropped: " + failure); }
  }

  /** Builds the properties object from the current values. */
  JSONObject properties() throws JSONException {
    JSONObject object = new JSONObject();
    for (Map.Entry<String, Object> entry : properties.entrySet())
      object.put(entry.getKey(), entry.getValue());
    return object;
  }

  private AqEvent set(String name, Object value) {
    // An empty name is rejected before a null value is treated as a removal, so an empty name
    // never removes anything.
    if (name == null || name.isEmpty()) {
      SdkLog.e("analytics: property ignored in event '" + eventType + "', name is empty");
      return this;
    }

    if (value == null) {
      properties.remove(name);
    } else {
      properties.put(name, value);
    }
    return this;
  }

  /** A non-finite double collapses to JSON null; a finite one is stored as a JSON number. */
  private static Object number(double value) {
    return Double.isNaN(value) || Double.isInfinite(value) ? JSONObject.NULL : value;
  }
}

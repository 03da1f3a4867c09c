package tech.galdelin.sdk.analytics;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON literal builders for analytics property values. Every builder returns one JSON literal
 * string that can be spliced into a larger JSON text.
 *
 * <p>{@link #parse(String)} is the strict reader used for owner-supplied JSON.
 */
public final class AqJson {

  private AqJson() {}

  /** Returns one valid JSON string literal for the supplied string. */
  public static String string(String value) {
    // quote escapes quotes, backslashes and control characters, so the result can be spliced into
    // JSON text as is.
    return value == null ? "null" : JSONObject.quote(value);
  }

  /** Returns one JSON number literal for the supplied long. */
  public static String number(long value) {
    return Long.toString(value);
  }

  /**
   * Returns one JSON number literal for the supplied double. A non-finite double has no JSON number
   * form, so it collapses to the JSON literal {@code null}. Whole values below 1e15 are written
   * without a fraction.
   */
  public static String number(double value) {
    if (Double.isNaN(value) || Double.isInfinite(value)) return "null";
    // rint equality means the value is whole. The bound keeps the long conversion exact. For
    // example, 3.0 gives "3", while 1e15 falls through and gives "1.0E15", which is still a valid
    // JSON number.
    if (value == Math.rint(value) && Math.abs(value) < 1e15) return Long.toString((long) value);
    return Double.toString(value);
  }

  /** Returns one JSON string literal holding a uuid; {@code null} returns JSON null. */
  public static String uuid(UUID value) {
    return value == null ? "null" : string(value.toString());
  }

  /** Returns one JSON string literal holding an RFC3339 full-date. */
  public static String date(int year, int month, int day) {
    return string(Rfc3339.date(year, month, day));
  }

  /** Returns one JSON string literal holding an RFC3339 dateTime. */
  public static String dateTime(long epochMillis) {
    return string(Rfc3339.dateTime(epochMillis));
  }

  /** Encodes pre-built JSON value strings as a JSON array (nulls become JSON null). */
  public static String array(String... items) {
    StringBuilder json = new StringBuilder("[");
    if (items != null) {
      for (int i = 0; i < items.length; i++) {
        if (i > 0) json.append(',');
        // Items are appended without validation, so each one must already be a complete JSON
        // literal.
        json.append(items[i] == null ? "null" : items[i]);
      }
    }
    return json.append(']').toString();
  }

  /** Returns one JSON boolean literal for the supplied value. */
  public static String bool(boolean value) {
    return value ? "true" : "false";
  }

  /**
   * Parses caller-supplied JSON text to its JSON value, throwing {@code JSONException} on invalid
   * text. Trailing content after the one value is an error. Null and empty text are errors.
   */
  static Object parse(String json) throws JSONException {
    if (json == null) throw new JSONException("null text");
    // Surrounding whitespace is allowed. Trimming also lets the quote check below look at the
    // value's first character.
    json = json.trim();
    if (json.isEmpty()) throw new JSONException("empty text");

    JSONTokener tokenizer = new JSONTokener(json);
    // The tokenizer is lenient. It reads unquoted words, and single-quoted text, as strings, which
    // the checks below reject.
    Object value = tokenizer.nextValue();

    // Require exactly one value with nothing after it.
    if (tokenizer.nextClean() != '\0') throw new JSONException("trailing text");

    // Only a quoted string counts as a JSON string.
    if (value instanceof String && json.charAt(0) != '"')
      throw new JSONException("not a JSON string");

    // Non-finite numbers are rejected even when nested, because JSON has no way to write them.
    checkFinite(value);
    return value;
  }

  /**
   * Throws if any float or double, including those nested in arrays and objects, is NaN or
   * infinite.
   */
  private static void checkFinite(Object value) throws JSONException {
    // This returns right after the number check, since a number contains no nested values.
    if (value instanceof Double || value instanceof Float) {
      double d = ((Number) value).doubleValue();
      if (Double.isNaN(d) || Double.isInfinite(d))
        throw new JSONException("number is not finite: " + value);

      return;
    }

    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      for (int i = 0; i < array.length(); i++) checkFinite(array.opt(i));
    } else if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      Iterator<String> keys = object.keys();
      while (keys.hasNext()) checkFinite(object.opt(keys.next()));
    }
  }
}

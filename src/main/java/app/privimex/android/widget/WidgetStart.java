package app.privimex.android.widget;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start data handed on from a widget tap, with a flat string form so it can travel as a
 * single string value.
 */
final class WidgetStart {

  private WidgetStart() {}

  /**
   * The start data to act on, or empty when there is none, when {@code arrival} is false,
   * or when the origin and owner do not match.
   */
  static Map<String, String> forArrival(boolean arrival, String origin, String owner,
      Map<String, String> startData) {
    if (!arrival || startData == null || startData.isEmpty()) return Collections.emptyMap();
    if (!theirs(origin, owner)) return Collections.emptyMap();
    // This is a copy, so later changes to the caller's map do not show through. Insertion order is
    // kept.
    return Collections.unmodifiableMap(new LinkedHashMap<>(startData));
  }

  /** True only when the origin is known (non-empty) and equals the owner. */
  static boolean theirs(String origin, String owner) {
    // An empty origin never matches, even against an empty owner.
    return origin != null && !origin.isEmpty() && origin.equals(owner);
  }

  /** The map as one JSON string; empty for an absent or empty map. */
  static String encode(Map<String, String> data) {
    if (data == null || data.isEmpty()) return "";
    return new JSONObject(data).toString();
  }

  /** The inverse of encode: keeps only string values, empty for empty or corrupt input. */
  static Map<String, String> decode(String encoded) {
    Map<String, String> out = new LinkedHashMap<>();
    if (encoded == null || encoded.isEmpty()) return out;
    try {
      JSONObject json = new JSONObject(encoded);
      Iterator<String> it = json.keys();
      while (it.hasNext()) {
        String key = it.next();
        Object value = json.opt(key);
        // Numbers, booleans, nested objects and JSON null are dropped, not converted to strings.
        if (value instanceof String) out.put(key, (String) value);
      }
    } catch (JSONException error) {
      // Drops anything already added, so corrupt input never yields a partial map.
      out.clear();
    }
    return out;
  }
}

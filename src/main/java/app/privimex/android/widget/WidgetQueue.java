package app.privimex.android.widget;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored queue of widget presses, kept as a JSON array in the widget
 * preferences. {@code WidgetActions} does the folding; this file reads and
 * writes the queue whole.
 */
final class WidgetQueue {

  private static final String KEY = "queue";

  private WidgetQueue() {}

  /** A parsed queue: the entries this build reads, and everything else it
   *  keeps as it was. */
  static final class Stored {
    final List<WidgetActions.Entry> entries;
    final List<Object> kept;
    Stored(List<WidgetActions.Entry> entries, List<Object> kept) {
      this.entries = entries;
      this.kept = kept;
    }
  }

  static Stored parse(String raw) {
    List<WidgetActions.Entry> out = new ArrayList<>();
    List<Object> kept = new ArrayList<>();
    JSONArray array;
    try {
      // A null stored value reads as an empty array.
      array = new JSONArray(raw == null ? "[]" : raw);
    } catch (JSONException e) {
      // An unreadable queue reads as empty
      return new Stored(out, kept);
    }
    for (int i = 0; i < array.length(); i++) {
      Object value = array.opt(i);
      // Only objects are tried as entries. Other values fall through to the kept list.
      WidgetActions.Entry entry =
          value instanceof JSONObject ? entryOf((JSONObject) value) : null;
      if (entry != null) out.add(entry);
      // Anything else that is not null is carried over unchanged
      else if (value != null && value != JSONObject.NULL) kept.add(value);
    }
    return new Stored(out, kept);
  }

  /** The entry a stored object describes, or null when a field is missing or
   *  wrong. */
  private static WidgetActions.Entry entryOf(JSONObject object) {
    String key = object.optString("key", "");
    String kind = object.optString("kind", "");
    String user = object.optString("user", "");
    Object at = object.opt("at");
    // "at" must be a number. A numeric string such as "5" makes the whole object a kept value.
    if (key.isEmpty() || user.isEmpty() || !WidgetActions.knownKind(kind)
        || !(at instanceof Number)) {
      return null;
    }
    // An item press needs a note id, a non-negative index and its text
    if (WidgetActions.isItemKind(kind)) {
      String note = object.optString("noteId", "");
      Object line = object.opt("index");
      Object text = object.opt("text");
      // The index must parse as an Integer. A stored 2.0 or an out-of-int-range number is
      // rejected.
      if (note.isEmpty() || !(line instanceof Integer) || ((Integer) line) < 0
          || !(text instanceof String)) return null;
      return WidgetActions.Entry.item(key, kind, note,
          (Integer) line, (String) text, ((Number) at).longValue(), user);
    }
    String taskId = object.optString("taskId", "");
    if (taskId.isEmpty()) return null;
    return new WidgetActions.Entry(key, kind, taskId, ((Number) at).longValue(), user);
  }

  static String format(List<WidgetActions.Entry> entries, List<Object> kept) {
    JSONArray array = new JSONArray();
    try {
      for (WidgetActions.Entry entry : entries) array.put(toJson(entry));
    } catch (JSONException ignored) {
      // Entries that fail to serialize stop the entry list here
    }
    // Carried-over values go last, unchanged
    for (Object raw : kept) array.put(raw);
    return array.toString();
  }

  // ---- The stored queue ----

  private static Stored load(Context context) {
    return parse(WidgetPrefs.prefs(context).getString(KEY, "[]"));
  }

  /**
   * Every load-and-save method is synchronized on the class, so two presses in this process cannot
   * interleave and lose one write.
   */
  synchronized static List<WidgetActions.Entry> all(Context context) {
    return load(context).entries;
  }

  static JSONObject toJson(WidgetActions.Entry entry) throws JSONException {
    JSONObject object =
        new JSONObject().put("key", entry.key).put("kind", entry.kind);
    if (entry.isItem()) {
      object.put("noteId", entry.noteId)
          .put("index", entry.index)
          .put("text", entry.text);
    } else {
      object.put("taskId", entry.taskId);
    }
    return object
        .put("at", entry.at)
        .put("user", entry.user);
  }

  private static void save(Context context, List<WidgetActions.Entry> entries,
      List<Object> kept) {
    WidgetPrefs.prefs(context).edit().putString(KEY, format(entries, kept)).commit();
  }

  /** The mark a widget should now show for this key, after recording the
   *  press. */
  synchronized static boolean press(Context context, String key, boolean already,
      String user, long now) {
    Stored stored = load(context);
    List<WidgetActions.Entry> next = WidgetActions.press(
        stored.entries, key, already, user, now);
    save(context, next, stored.kept);
    Boolean waiting = WidgetActions.waitingFor(next, key, user);
    // Null means no queued press remains for the key, so the mark shown before the press stays.
    return waiting == null ? already : waiting;
  }

  /** The mark a widget should now show on one list item, after recording the
   *  press. */
  synchronized static boolean pressItem(Context context, String key, int index,
      String text, boolean already, String user, long now) {
    Stored stored = load(context);
    List<WidgetActions.Entry> next = WidgetActions.pressItem(
        stored.entries, key, index, text, already, user, now);
    save(context, next, stored.kept);
    Boolean waiting = WidgetActions.waitingForItem(next, key, index, text, user);
    return waiting != null ? waiting : already;
  }

  /** Drops the presses with these keys. */
  synchronized static void finish(Context context, List<String> keys) {
    Stored stored = load(context);
    save(context, WidgetActions.without(stored.entries, keys), stored.kept);
  }

  /** Drops one user's presses, including carried-over objects that name that
   *  user. */
  synchronized static void forgetUser(Context context, String user) {
    Stored stored = load(context);
    save(context, WidgetActions.withoutUser(stored.entries, user),
        keptWithoutUser(stored.kept, user));
  }

  /** The carried-over values without the objects whose {@code user} is this
   *  user; everything else stays. */
  static List<Object> keptWithoutUser(List<Object> kept, String user) {
    List<Object> out = new ArrayList<>();
    for (Object raw : kept) {
      // Only objects whose "user" equals this user are dropped. Strings, arrays and objects
      // without a user stay.
      if (!(raw instanceof JSONObject
          && user.equals(((JSONObject) raw).optString("user", "")))) {
        out.add(raw);
      }
    }
    return out;
  }
}

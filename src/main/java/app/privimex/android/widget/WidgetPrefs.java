package app.privimex.android.widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The widgets' stored state: app switches, the account they draw for, left-out
 * ids, starting choices, arrival marks and each placed widget's options.
 */
final class WidgetPrefs {

  static final String FILE = "snod_widgets";
  private static final String LEFT_OUT = "leftOut";
  private static final String LEFT_OUT_WORDS = "leftOutWords";
  private static final String LEFT_OUT_FOR = "leftOutFor";
  private static final String START = "start.";
  private static final String ARRIVED = "arrived";
  private static final String APPS_OFF = "appsOff";

  /** The apps that can be switched off. */
  static final List<String> CAN_TURN_OFF =
      Arrays.asList("meals", "notes", "rituals");

  /** The most ids kept as left out. */
  static final int LEAVE_OUT_MAX = 100;
  private static final String WAITING_LOOK = "waitingLook";
  private static final String KNOWN_PLACED = "knownPlaced";
  static final String APP_NOTES = "notes";
  static final String APP_ROUTINES = "rituals";
  private static final String ACCOUNT = "account";
  /** The focus answer last given from a widget. */
  private static final String FOCUS_ANSWERED = "focusAnswered";

  private WidgetPrefs() {}

  /**
   * Application context, so the same file is shared with WidgetQueue whichever caller's context is
   * passed in.
   */
  static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
  }

  /** Whether the widgets are waiting for a look. */
  static boolean waitingLook(Context context) {
    return prefs(context).getBoolean(WAITING_LOOK, false);
  }

  static void setWaitingLook(Context context, boolean waiting) {
    // commit() writes to disk before returning, so a read right after sees the new value.
    prefs(context).edit().putBoolean(WAITING_LOOK, waiting).commit();
  }

  // ---- App switches ----

  /** Whether this app is switched off, as stored by {@link #setAppsOff}. */
  static boolean appOff(Context context, String appName) {
    String off = prefs(context).getString(APPS_OFF, "");
    if (off == null || off.isEmpty()) return false;
    // The -1 limit keeps trailing empty pieces. None of them match a name listed in CAN_TURN_OFF.
    for (String one : off.split(",", -1)) {
      if (one.equals(appName)) return true;
    }
    return false;
  }

  /** Stores the switched-off apps. Anything not in {@link #CAN_TURN_OFF} is
   *  left out no matter what the caller passes. */
  static void setAppsOff(Context context, List<String> off) {
    StringBuilder sb = new StringBuilder();
    // Walking CAN_TURN_OFF rather than the argument fixes the stored order and drops duplicates.
    // For example, [rituals, meals, meals, other] stores "meals,rituals".
    for (String app : CAN_TURN_OFF) {
      if (!off.contains(app)) continue;
      if (sb.length() > 0) sb.append(',');
      sb.append(app);
    }
    prefs(context).edit().putString(APPS_OFF, sb.toString()).commit();
  }

  /** The account the widgets draw for; {@code null} when none is set. */
  static String account(Context context) {
    String a = prefs(context).getString(ACCOUNT, null);
    return a == null || a.isEmpty() ? null : a;
  }

  static void setAccount(Context context, String name) {
    SharedPreferences prefs = prefs(context);
    // An empty name is treated as no account, so the key is removed rather than stored as "".
    String next = name == null || name.isEmpty() ? null : name;
    SharedPreferences.Editor edit = prefs.edit();
    if (next == null) edit.remove(ACCOUNT); else edit.putString(ACCOUNT, next);
    // Left-out ids that belong to someone else are dropped.
    if (!WidgetActions.leftOutIsTheirs(prefs.getString(LEFT_OUT_FOR, null), next)) {
      edit.remove(LEFT_OUT).remove(LEFT_OUT_WORDS).remove(LEFT_OUT_FOR);
    }
    // So are starting choices that belong to someone else.
    for (WidgetKind kind : WidgetKind.values()) {
      if (!WidgetStart.theirs(prefs.getString(START + kind.id + ".for", null), next)) {
        edit.remove(START + kind.id).remove(START + kind.id + ".for");
      }
    }
    // One commit, so the new account and the dropped left-out ids and starting choices land
    // together.
    edit.commit();
  }

  /** The stored focus answer token, or null when none. */
  static String focusAnswered(Context context) {
    return prefs(context).getString(FOCUS_ANSWERED, null);
  }

  static void setFocusAnswered(Context context, String token) {
    prefs(context).edit().putString(FOCUS_ANSWERED, token).commit();
  }

  /** Clears the stored answer only while it is still this token. */
  static void clearFocusAnswered(Context context, String token) {
    SharedPreferences prefs = prefs(context);
    // The token must not be null. If a newer answer was stored meanwhile, it is left in place.
    if (token.equals(prefs.getString(FOCUS_ANSWERED, null))) {
      prefs.edit().remove(FOCUS_ANSWERED).commit();
    }
  }

  // ---- Left out ----

  /** The left-out ids that {@link WidgetChoices} accepts, only when they belong
      to the current account. */
  static List<String> leftOut(Context context) {
    List<String> out = new ArrayList<>();
    // Stored ids for another account read as none, though they stay stored until replaced.
    if (!WidgetActions.leftOutIsTheirs(prefs(context).getString(LEFT_OUT_FOR, null), account(context))) {
      return out;
    }
    String raw = prefs(context).getString(LEFT_OUT, "");
    if (raw == null || raw.isEmpty()) return out;
    for (String id : raw.split(",", -1)) {
      // Ids are checked again on read, so any that WidgetChoices no longer accepts are skipped.
      if (!id.isEmpty() && WidgetChoices.isId(id)) out.add(id);
    }
    return out;
  }

  /** The words stored with the left-out ids. Blank when there are none, or
      when they belong to another account. */
  static String leftOutWords(Context context) {
    if (!WidgetActions.leftOutIsTheirs(prefs(context).getString(LEFT_OUT_FOR, null), account(context))) {
      return "";
    }
    String words = prefs(context).getString(LEFT_OUT_WORDS, "");
    return words == null ? "" : words;
  }

  /** Stores up to {@link #LEAVE_OUT_MAX} valid ids and their words for an
   *  account. Words are dropped when no id is kept; an empty account clears
   *  everything instead. */
  static void setLeftOut(Context context, String name, List<String> ids, String words) {
    StringBuilder sb = new StringBuilder();
    int taken = 0;
    for (String id : ids) {
      if (id == null || id.isEmpty() || !WidgetChoices.isId(id)) continue;
      // The cap counts only valid ids. With 150 valid ids, the first 100 are kept.
      if (taken == LEAVE_OUT_MAX) break;
      if (sb.length() > 0) sb.append(',');
      sb.append(id);
      taken++;
    }
    boolean leftNothingOut = sb.length() == 0;
    if (name == null || name.isEmpty()) {
      // No account: clear what is stored
      forgetLeftOut(context);
      return;
    }
    prefs(context).edit()
        .putString(LEFT_OUT, sb.toString())
        .putString(LEFT_OUT_WORDS, leftNothingOut || words == null ? "" : words)
        .putString(LEFT_OUT_FOR, name)
        .commit();
  }

  static void forgetLeftOut(Context context) {
    prefs(context).edit().remove(LEFT_OUT).remove(LEFT_OUT_WORDS).remove(LEFT_OUT_FOR).commit();
  }

  // ---- Starting choices per kind ----

  /** Stores a kind's starting choices for an account. An empty account or an
     empty map clears them. */
  static void setStart(Context context, WidgetKind kind, String name,
      Map<String, String> choices) {
    SharedPreferences.Editor edit = prefs(context).edit();
    // A null or empty account or map takes the clearing branch, never a partial write.
    if (name == null || name.isEmpty() || choices == null || choices.isEmpty()) {
      edit.remove(START + kind.id).remove(START + kind.id + ".for");
    } else {
      edit.putString(START + kind.id, WidgetStart.encode(choices))
          .putString(START + kind.id + ".for", name);
    }
    edit.commit();
  }

  /** The starting choices of a kind, as {@link WidgetStart} resolves them for
     this arrival and the current account. */
  static Map<String, String> startFor(Context context, WidgetKind kind, boolean arrival) {
    SharedPreferences prefs = prefs(context);
    // With nothing stored, "" is decoded.
    return WidgetStart.forArrival(arrival, prefs.getString(START + kind.id + ".for", null),
        account(context), WidgetStart.decode(prefs.getString(START + kind.id, "")));
  }

  /** Clears the starting choices of every kind. */
  static void forgetStart(Context context) {
    SharedPreferences.Editor edit = prefs(context).edit();
    for (WidgetKind kind : WidgetKind.values()) {
      edit.remove(START + kind.id).remove(START + kind.id + ".for");
    }
    edit.commit();
  }

  // ---- Arrival ----

  /**
   * Runs once: marks every widget already placed as arrived, so only widgets
   * added afterwards count as arriving.
   */
  static void knowPlaced(Context context) {
    SharedPreferences prefs = prefs(context);
    // The flag makes this run once per preference file, however often it is called.
    if (prefs.getBoolean(KNOWN_PLACED, false)) return;
    SharedPreferences.Editor edit = prefs.edit();
    for (WidgetKind kind : WidgetProviders.registered()) {
      for (int id : WidgetProviders.ids(context, kind)) {
        // Only the presence of the mark matters; "1" is never read back.
        edit.putString(key(id, ARRIVED), "1");
      }
    }
    // The flag goes in the same commit as the marks, so it is never set without them.
    edit.putBoolean(KNOWN_PLACED, true).commit();
  }

  /**
   * Marks a widget as arrived, returning {@code true} only the first time, and
   * only once {@link #knowPlaced} has run.
   */
  static boolean arrive(Context context, int widgetId) {
    SharedPreferences prefs = prefs(context);
    // Before knowPlaced has run, nothing is recorded, so a later call can still return true.
    if (!prefs.getBoolean(KNOWN_PLACED, false)) return false;
    if (prefs.getString(key(widgetId, ARRIVED), null) != null) return false;
    prefs.edit().putString(key(widgetId, ARRIVED), "1").commit();
    return true;
  }

  // ---- What each placed widget shows ----

  /** A per-widget key, {@code w<id>.<option>}; the dot keeps widget 1's keys
      apart from widget 12's. */
  private static String key(int widgetId, String option) {
    // Widget 12's option "name" becomes "w12.name". forget's "w1." stem therefore never matches
    // it.
    return "w" + widgetId + "." + option;
  }

  /** The stored options of one widget; options not stored fall back to their
      defaults when read. */
  static Options options(Context context, int widgetId, WidgetKind kind) {
    SharedPreferences prefs = prefs(context);
    Map<String, String> raw = new HashMap<>();
    for (String name : WidgetChoices.names(kind)) {
      // Only the names this kind lists are read. Other stored keys for the widget are ignored.
      String stored = prefs.getString(key(widgetId, name), null);
      if (stored != null) raw.put(name, stored);
    }
    return new Options(kind, raw);
  }

  /** Writes the given options only where nothing is stored yet. */
  static void presetIfNew(Context context, int widgetId, Map<String, String> options) {
    SharedPreferences prefs = prefs(context);
    SharedPreferences.Editor edit = prefs.edit();
    boolean wrote = false;
    for (Map.Entry<String, String> entry : options.entrySet()) {
      // A value already stored is kept, even one that Options would reject and replace with the
      // default.
      if (prefs.getString(key(widgetId, entry.getKey()), null) == null) {
        edit.putString(key(widgetId, entry.getKey()), entry.getValue());
        wrote = true;
      }
    }
    // No write at all when every option was already present.
    if (wrote) edit.commit();
  }

  /** Overwrites the given options of one widget. */
  static void setOptions(Context context, int widgetId, Map<String, String> choices) {
    SharedPreferences.Editor edit = prefs(context).edit();
    for (Map.Entry<String, String> entry : choices.entrySet()) {
      edit.putString(key(widgetId, entry.getKey()), entry.getValue());
    }
    edit.commit();
  }

  // ---- Browse position ----

  /** The month this widget is showing, as months from now. */
  static int monthOffset(Context context, int widgetId) {
    return prefs(context).getInt(key(widgetId, "monthOffset"), 0);
  }

  /** Moves a widget's month, clamped to twelve months either way. */
  static void stepMonth(Context context, int widgetId, int direction) {
    // Any direction is accepted, and the result is clamped. From 11, +5 gives 12. From -12, -1
    // stays -12.
    int next = Math.max(-12, Math.min(12, monthOffset(context, widgetId) + direction));
    prefs(context).edit().putInt(key(widgetId, "monthOffset"), next).commit();
  }

  /** The board page this widget is showing, clamped to 0..50 when stepped. */
  static int boardOffset(Context context, int widgetId) {
    return prefs(context).getInt(key(widgetId, "boardOffset"), 0);
  }

  static void stepBoard(Context context, int widgetId, int direction) {
    // Never negative. From 50, +1 stays 50.
    int next = Math.max(0, Math.min(50, boardOffset(context, widgetId) + direction));
    prefs(context).edit().putInt(key(widgetId, "boardOffset"), next).commit();
  }

  /** The week this widget is showing, as weeks from now. */
  static int weekOffset(Context context, int widgetId) {
    return prefs(context).getInt(key(widgetId, "weekOffset"), 0);
  }

  /** Moves a widget's week, clamped to 52 weeks either way. */
  static void stepWeek(Context context, int widgetId, int direction) {
    int next = Math.max(-52, Math.min(52, weekOffset(context, widgetId) + direction));
    prefs(context).edit().putInt(key(widgetId, "weekOffset"), next).commit();
  }

  // ---- Stored times ----

  /** When this widget should next be redrawn; zero when none is stored. */
  static long redrawAt(Context context, int widgetId) {
    return time(context, widgetId, "redrawAt");
  }

  static void setRedrawAt(Context context, int widgetId, long whenMs) {
    setTime(context, widgetId, "redrawAt", whenMs);
  }

  /** The stored on-time instant of this widget; zero when none is stored. */
  static long onTimeAt(Context context, int widgetId) {
    return time(context, widgetId, "onTimeAt");
  }

  static void setOnTimeAt(Context context, int widgetId, long whenMs) {
    setTime(context, widgetId, "onTimeAt", whenMs);
  }

  private static long time(Context context, int widgetId, String option) {
    // Zero doubles as "none", and setTime never stores zero.
    return prefs(context).getLong(key(widgetId, option), 0L);
  }

  /** Stores a positive time; zero or less removes it. */
  private static void setTime(Context context, int widgetId, String option, long whenMs) {
    SharedPreferences.Editor edit = prefs(context).edit();
    if (whenMs > 0) edit.putLong(key(widgetId, option), whenMs);
    else edit.remove(key(widgetId, option));
    // apply() writes in the background, unlike the commit() used by the other setters.
    edit.apply();
  }

  /** Removes every stored value of one widget. */
  static void forget(Context context, int widgetId) {
    SharedPreferences prefs = prefs(context);
    SharedPreferences.Editor edit = prefs.edit();
    String stem = "w" + widgetId + ".";
    // Covers options, offsets, times and the arrival mark, all of which share the "w<id>." prefix.
    for (String name : prefs.getAll().keySet()) {
      if (name.startsWith(stem)) edit.remove(name);
    }
    edit.commit();
  }

  /**
   * A widget's stored options. Reading checks each value against
   * {@link WidgetChoices} and falls back to the default when it is missing or
   * no longer valid.
   */
  static final class Options {
    final WidgetKind kind;
    private final Map<String, String> chosen;

    Options(WidgetKind kind, Map<String, String> chosen) {
      this.kind = kind;
      this.chosen = chosen;
    }

    String get(String name) {
      String value = chosen.get(name);
      // A stored value that no longer passes the check is not removed; the default is returned in
      // its place.
      return value != null && WidgetChoices.valid(kind, name, value)
          ? value : WidgetChoices.defaultOf(kind, name);
    }

    /** Every option this kind has, stored or defaulted. */
    Map<String, String> all() {
      Map<String, String> full = new HashMap<>();
      for (String name : names()) full.put(name, get(name));
      return full;
    }

    /** The widget's own name when it has one, else the fallback. */
    String named(String fallback) {
      // The name is trimmed, so a blank name uses the fallback. Kinds without a "name" option
      // always use it.
      String own = names().contains("name") ? get("name").trim() : "";
      return own.isEmpty() ? fallback : own;
    }

    private List<String> names() {
      return WidgetChoices.names(kind);
    }

    String show() { return get("show"); }
    String listId() { return get("list"); }
    String colour() { return get("colour"); }
    String lock() { return get("lock"); }
  }
}

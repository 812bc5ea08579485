package app.privimex.android.widget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The widget's view of the schedule, decoded defensively from framed records
 * ({@code [kind, day, json]}): {@code meta}, {@code routines-in}, {@code home},
 * {@code event}, {@code routine}, {@code brae}, {@code dots}, {@code run} and
 * {@code started}. A record that is missing required fields or fails to parse decodes
 * to null (or nothing) rather than to an empty but real value; omitted optional fields
 * fall back to neutral defaults.
 */
final class WidgetSummary {

  /** The meta version this build reads. */
  static final int VERSION = 1;

  private WidgetSummary() {
  }

  private static String str(JSONObject o, String key) {
    // A JSON null, or a non-string value such as 5, reads as null rather than as text.
    return o.has(key) && !o.isNull(key) && o.opt(key) instanceof String ? (String) o.opt(key) : null;
  }

  /** Decodes one `event` record; null without its title/origin or the caller's day. */
  static Event event(String day, String json) {
    try {
      JSONObject o = new JSONObject(json);
      String title = str(o, "t");
      String origin = str(o, "o");
      if (title == null || origin == null || day == null) return null;
      // A non-numeric "ms" reads 0, the unknown marker.
      Object ms = o.opt("ms");
      Event event = new Event(
          day,
          title,
          str(o, "e"),
          o.optBoolean("a", false),
          number(o, "s"),
          number(o, "n"),
          ms instanceof Number ? ((Number) ms).longValue() : 0L,
          str(o, "c"),
          str(o, "cal"),
          origin,
          str(o, "st"),
          str(o, "p"),
          str(o, "m"),
          number(o, "ko"),
          lookOf(o),
          strengthOf(o),
          str(o, "sk"));
      // Repetition rides the row as "rn": exactly [runId, index, count] with count >= 2
      // and index inside it. Anything else leaves the defaults (no repetition).
      JSONArray rn = o.optJSONArray("rn");
      if (rn != null && rn.length() == 3
          && rn.opt(0) instanceof String && rn.opt(1) instanceof Number && rn.opt(2) instanceof Number) {
        // Fractional numbers truncate, so 1.9 reads 1.
        int index = ((Number) rn.opt(1)).intValue();
        int count = ((Number) rn.opt(2)).intValue();
        // For example, ["r", 2, 3] is kept. An index of 3 with a count of 3, or any count of 1, is
        // ignored.
        if (count > 1 && index >= 0 && index < count) {
          event.runId = (String) rn.opt(0);
          event.runIndex = index;
          event.runCount = count;
        }
      }
      return event;
    } catch (JSONException ignored) {
      return null;
    }
  }

  /** Optional minute from a record, or -1 (absent or non-numeric). */
  private static int number(JSONObject o, String key) {
    Object value = o.opt(key);
    return value instanceof Number ? ((Number) value).intValue() : -1;
  }

  /** The look from "lk"[0], or null (absent or non-string). */
  private static String lookOf(JSONObject o) {
    JSONArray look = o.optJSONArray("lk");
    return look != null && look.opt(0) instanceof String ? (String) look.opt(0) : null;
  }

  /** The strength from "lk"[1], or -1 (absent or non-numeric). */
  private static int strengthOf(JSONObject o) {
    JSONArray look = o.optJSONArray("lk");
    return look != null && look.opt(1) instanceof Number ? ((Number) look.opt(1)).intValue() : -1;
  }

  /** Decodes one `routine` record; null without id/title/day. */
  static Routine routine(String day, String json) {
    try {
      JSONObject o = new JSONObject(json);
      String id = str(o, "id");
      String title = str(o, "t");
      if (id == null || title == null || day == null) return null;
      Object ms = o.opt("ms");
      Object dn = o.opt("dn");
      Object pa = o.opt("pa");
      Object fr = o.opt("fr");
      // A numeric "dn" marks a started routine. Without it the step counts and the
      // fraction read -1; with it, absent "pa"/"fr" read 0 and "fr" is clamped to [0,1].
      boolean owned = dn instanceof Number;
      // For example, dn -2 with pa absent and fr 1.5 reads 0, 0 and 1.0. With dn absent, all three
      // read -1 whatever pa and fr hold. A negative "k" reads 0.
      return new Routine(
          day,
          id,
          title,
          number(o, "s"),
          ms instanceof Number ? ((Number) ms).longValue() : 0L,
          number(o, "len"),
          Math.max(0, o.optInt("k", 0)),
          str(o, "st"),
          str(o, "c"),
          str(o, "on"),
          owned ? Math.max(0, ((Number) dn).intValue()) : -1,
          owned && pa instanceof Number ? Math.max(0, ((Number) pa).intValue()) : (owned ? 0 : -1),
          owned && fr instanceof Number ? Math.max(0f, Math.min(1f, ((Number) fr).floatValue())) : (owned ? 0f : -1f));
    } catch (JSONException ignored) {
      return null;
    }
  }

  /**
   * Decodes the `run` record, or null without id/title/path. Absent counts read zero.
   */
  static Run run(String json) {
    try {
      JSONObject o = new JSONObject(json);
      String id = str(o, "id");
      String title = str(o, "t");
      String path = str(o, "p");
      if (id == null || title == null || path == null) return null;
      // A missing or non-object "cur" leaves index 0 and no current name or detail.
      JSONObject current = o.optJSONObject("cur");
      Object fraction = o.opt("fr");
      return new Run(id, title, str(o, "c"),
          Math.max(0, o.optInt("dn", 0)), Math.max(0, o.optInt("pa", 0)),
          Math.max(0, o.optInt("k", 0)),
          // A non-numeric "fr" reads zero; a numeric one is clamped to [0,1].
          fraction instanceof Number
              ? Math.max(0f, Math.min(1f, ((Number) fraction).floatValue())) : 0f,
          current == null ? 0 : Math.max(0, current.optInt("i", 0)),
          current == null ? null : str(current, "t"),
          current == null ? null : str(current, "d"),
          str(o, "nx"), path);
    } catch (JSONException ignored) {
      return null;
    }
  }

  /**
   * Decodes one `brae` record into a conversation, or null when it is unusable. From/until
   * are epoch millis; `poses` is index-aligned to `lines`.
   */
  static Brae brae(String json) {
    try {
      JSONObject o = new JSONObject(json);
      Object from = o.opt("f");
      Object until = o.opt("u");
      String pose = str(o, "p");
      JSONArray raw = o.optJSONArray("l");
      // Both edges must be numbers. Fractional values truncate to whole millis.
      if (!(from instanceof Number) || !(until instanceof Number) || pose == null || raw == null) return null;
      List<String> lines = new ArrayList<>();
      List<String> poses = new ArrayList<>();
      // An empty "l" array still yields a conversation, with no lines.
      for (int i = 0; i < raw.length(); i++) {
        // Each beat must be an array of at least [text, pose]; anything else rejects the
        // whole payload. A non-string text reads null, a non-string pose reads the default.
        JSONArray beat = raw.optJSONArray(i);
        if (beat == null || beat.length() < 2) return null;
        Object text = beat.opt(0);
        lines.add(text instanceof String ? (String) text : null);
        Object beatPose = beat.opt(1);
        poses.add(beatPose instanceof String ? (String) beatPose : pose);
      }
      return new Brae(((Number) from).longValue(), ((Number) until).longValue(), pose, lines, poses);
    } catch (JSONException ignored) {
      return null;
    }
  }

  /** Decodes the named destinations; an absent name reads "Brae". */
  static Home home(String json) {
    try {
      JSONObject o = new JSONObject(json);
      String name = str(o, "name");
      // "brae" reads false when absent. A payload that does not parse leaves the Summary with no
      // home.
      return new Home(str(o, "tasks"), str(o, "calendar"), str(o, "routines"),
          o.optBoolean("brae", false), name != null ? name : "Brae");
    } catch (JSONException ignored) {
      return null;
    }
  }

  /** Decodes the declared horizon, or null when it does not parse. */
  static Meta meta(String json) {
    try {
      JSONObject o = new JSONObject(json);
      // An absent "v" reads 0, which readable() rejects, so this Meta exists but bounds nothing.
      // "day0" defaults to 7, and the constructor clamps it.
      return new Meta(o.optInt("v", 0), str(o, "from"), str(o, "to"),
          // Only the literal "12h" reads 12h; everything else reads 24h.
          "12h".equals(str(o, "clock")) ? "12h" : "24h",
          // Only 0 reads 0; everything else (and absence) reads 1.
          o.optInt("week", 1) == 0 ? 0 : 1,
          // Absent or non-numeric midnight reads zero.
          o.opt("mid") instanceof Number ? ((Number) o.opt("mid")).longValue() : 0L,
          str(o, "dotsFrom"), str(o, "dotsTo"),
          str(o, "wfrom"), str(o, "wto"),
          o.optInt("day0", 7),
          // Absent reads on.
          !o.has("bold") || o.optBoolean("bold", true),
          str(o, "ov"),
          str(o, "ol"));
    } catch (JSONException ignored) {
      return null;
    }
  }

  /** The `dots` payload's coloured strip and moon mark for one day. */
  static List<Event> dots(String day, String json) {
    List<Event> out = new ArrayList<>();
    if (day == null) return out;
    try {
      JSONObject o = new JSONObject(json);
      JSONArray strip = o.optJSONArray("d");
      if (strip != null) {
        for (int i = 0; i < strip.length(); i++) {
          JSONArray entry = strip.optJSONArray(i);
          // [colour, calendarId, origin]; an entry without a string origin is skipped.
          if (entry == null || entry.length() < 3 || !(entry.opt(2) instanceof String)) continue;
          // Dots are all-day, untitled, untimed entries. Only colour, calendar and origin vary.
          out.add(new Event(day, "", null, true, -1, -1, 0,
              entry.opt(0) instanceof String ? (String) entry.opt(0) : null,
              entry.opt(1) instanceof String ? (String) entry.opt(1) : null,
              (String) entry.opt(2), null, null, null));
        }
      }
      // The moon ("m") is carried as one entry with origin "sky".
      String moon = str(o, "m");
      if (moon != null) out.add(new Event(day, "", null, true, -1, -1, 0, null, null, "sky", null, null, moon));
    } catch (JSONException ignored) {
      // A payload that does not parse yields an empty list.
      return new ArrayList<>();
    }
    return out;
  }

  /**
   * Splits framed records (each `[kind, day, json]`) into a Summary. When a readable `meta`
   * is present, `events` are narrowed to its `from..to` window; the full list stays on the
   * Summary as `weekEvents`.
   */
  static Summary of(List<String[]> records) {
    List<Event> all = new ArrayList<>();
    List<Routine> routines = new ArrayList<>();
    List<Brae> brae = new ArrayList<>();
    List<Event> dots = new ArrayList<>();
    Run run = null;
    // Routines from the `started` records, decoded without a day.
    List<Routine> started = new ArrayList<>();
    Meta meta = null;
    Home home = null;
    // Set by an explicit `routines-in` record; also implied below by any routine data.
    boolean routinesIn = false;
    // Record order matters: a later meta, home or run record replaces an earlier one, even when
    // the later one decodes to null. Every record that reaches a decoder needs at least three
    // entries, since framed[2] is read.
    for (String[] framed : records) {
      if ("meta".equals(framed[0])) {
        meta = meta(framed[2]);
      } else if ("routines-in".equals(framed[0])) {
        routinesIn = true;
      } else if ("home".equals(framed[0])) {
        home = home(framed[2]);
      } else if ("event".equals(framed[0])) {
        Event event = event(framed[1], framed[2]);
        if (event != null) all.add(event);
      } else if ("routine".equals(framed[0])) {
        Routine row = routine(framed[1], framed[2]);
        if (row != null) routines.add(row);
      } else if ("brae".equals(framed[0])) {
        Brae moment = brae(framed[2]);
        if (moment != null) brae.add(moment);
      } else if ("dots".equals(framed[0])) {
        dots.addAll(dots(framed[1], framed[2]));
      } else if ("run".equals(framed[0])) {
        run = run(framed[2]);
      } else if ("started".equals(framed[0])) {
        // Started routines get the day "" so the decoder's day check passes. They live only in
        // `started`, never in routinesOn().
        Routine row = routine("", framed[2]);
        if (row != null) started.add(row);
      }
    }
    List<Event> events = new ArrayList<>();
    for (Event event : all) {
      // Days compare as strings, so they must be zero-padded year-month-day for string order to
      // match calendar order. Both ends are inclusive. Without a readable meta, every event is
      // kept.
      if (meta == null || !meta.readable() || (event.day.compareTo(meta.from) >= 0 && event.day.compareTo(meta.to) <= 0)) {
        events.add(event);
      }
    }
    Summary summary = new Summary(meta, events, all, routines, brae, home, dots, run);
    summary.started = started;
    // Any routine, started routine or run implies the marker, even without the explicit record.
    summary.routinesIn = routinesIn || !routines.isEmpty() || !started.isEmpty() || run != null;
    return summary;
  }

  /**
   * One occurrence on a day, or an entry from the `dots` strip. runId/runIndex/runCount
   * describe a repetition when one was sent.
   */
  static final class Event {
    /**
     * A runCount of 1, with runIndex 0 and no runId, means no repetition. event() sets all three
     * together or not at all.
     */
    String runId = null;
    int runIndex = 0;
    int runCount = 1;
    final String day;
    final String title;
    final String emoji;
    final boolean allDay;
    /** Start/end minutes, -1 when absent. */
    final int start;
    final int end;
    /** Epoch millis of the start, 0 = unknown. */
    final long startsAt;
    final String colour;
    final String calendarId;
    final String origin;
    final String status;
    final String open;
    final String moon;
    /** The "ko" value, -1 when absent. */
    final int order;
    /** The look token, null when absent. */
    final String look;
    /** The look strength, -1 when absent. */
    final int strength;
    /** The sky kind, null when absent. */
    final String skyKind;

    Event(String day, String title, String emoji, boolean allDay, int start, int end,
        long startsAt, String colour, String calendarId, String origin, String status, String open,
        String moon, int order, String look, int strength, String skyKind) {
      this.day = day;
      this.title = title;
      this.emoji = emoji;
      this.allDay = allDay;
      this.start = start;
      this.end = end;
      this.startsAt = startsAt;
      this.colour = colour;
      this.calendarId = calendarId;
      this.origin = origin;
      this.status = status;
      this.open = open;
      this.moon = moon;
      this.order = order;
      this.look = look;
      this.strength = strength;
      this.skyKind = skyKind;
    }

    /** Constructor without order, look, strength and sky kind. */
    Event(String day, String title, String emoji, boolean allDay, int start, int end,
        long startsAt, String colour, String calendarId, String origin, String status, String open, String moon) {
      // Order and strength default to -1, and look and sky kind to null, matching what event()
      // reads for absent fields.
      this(day, title, emoji, allDay, start, end, startsAt, colour, calendarId, origin, status, open, moon, -1, null, -1, null);
    }

    /** Struck through when either done or skipped. */
    boolean struck() {
      return done() || skipped();
    }

    boolean done() {
      return "done".equals(status);
    }

    boolean skipped() {
      return "skipped".equals(status);
    }
  }

  /**
   * One routine row on a day. stepsDone, stepsPartial and progress are -1 when the
   * routine has not been started; progress is otherwise in [0,1].
   */
  static final class Routine {
    final String day;
    final String id;
    final String name;
    final int start;
    /** Epoch millis, 0 = unknown. */
    final long startsAt;
    final int minutes;
    final int activities;
    final String status;
    final String colour;
    /** The occurrence id, or null. */
    final String occurrence;
    final int stepsDone;
    final int stepsPartial;
    final float progress;

    Routine(String day, String id, String name, int start, long startsAt, int minutes,
        int activities, String status, String colour) {
      // This form builds a not-started routine, with no occurrence and with step counts and
      // progress all -1.
      this(day, id, name, start, startsAt, minutes, activities, status, colour, null, -1, -1, -1f);
    }

    Routine(String day, String id, String name, int start, long startsAt, int minutes,
        int activities, String status, String colour, String occurrence, int stepsDone, int stepsPartial,
        float progress) {
      this.day = day;
      this.id = id;
      this.name = name;
      this.start = start;
      this.startsAt = startsAt;
      this.minutes = minutes;
      this.activities = activities;
      this.status = status;
      this.colour = colour;
      this.occurrence = occurrence;
      this.stepsDone = stepsDone;
      this.stepsPartial = stepsPartial;
      this.progress = progress;
    }

    boolean started() {
      // Zero steps done still counts as started. Only the -1 marker means not started.
      return stepsDone >= 0;
    }

    boolean done() {
      return "done".equals(status);
    }

    /** Neither done nor skipped. */
    boolean open() {
      // Any other status, including null, counts as open.
      return !"done".equals(status) && !"skipped".equals(status);
    }
  }

  /**
   * The running routine with its step counts, the current step and the next one. `path`
   * is the route path sent as `p`.
   */
  static final class Run {
    final String id;
    final String name;
    final String colour;
    final int done;
    final int partial;
    final int total;
    final float fraction;
    final int currentIndex;
    final String currentName;
    final String currentDetail;
    final String next;
    final String path;

    Run(String id, String name, String colour, int done, int partial, int total, float fraction,
        int currentIndex, String currentName, String currentDetail, String next, String path) {
      this.id = id;
      this.name = name;
      this.colour = colour;
      this.done = done;
      this.partial = partial;
      this.total = total;
      this.fraction = fraction;
      this.currentIndex = currentIndex;
      this.currentName = currentName;
      this.currentDetail = currentDetail;
      this.next = next;
      this.path = path;
    }
  }

  /**
   * One short conversation, time-boxed in epoch millis. lines/poses are index-aligned; a
   * lines entry may be null.
   */
  static final class Brae {
    final long from;
    final long until;
    final String pose;
    final List<String> lines;
    final List<String> poses;

    Brae(long from, long until, String pose, List<String> lines, List<String> poses) {
      this.from = from;
      this.until = until;
      this.pose = pose;
      this.lines = lines;
      this.poses = poses;
    }

    boolean holds(long now) {
      // The window is half-open: a now equal to `until` is outside, and a conversation whose
      // `from` equals its `until` never holds.
      return now >= from && now < until;
    }
  }

  /** The named destinations and the display name. */
  static final class Home {
    final String tasks;
    final String calendar;
    final String routines;
    final boolean brae;
    final String name;

    Home(String tasks, String calendar, String routines, boolean brae, String name) {
      this.tasks = tasks;
      this.calendar = calendar;
      this.routines = routines;
      this.brae = brae;
      this.name = name;
    }
  }

  /**
   * The declared horizon: from/to bound the events, weekFrom/weekTo the week, dotsFrom/dotsTo
   * the dots. dayStart is clamped to [0,12].
   */
  static final class Meta {
    final String outline;
    final String overlap;
    final boolean bold;
    final String weekFrom;
    final String weekTo;
    final int dayStart;
    final int version;
    final String from;
    final String to;
    final String clock;
    final int weekStartsOn;
    /** Midnight of the `from` day as epoch millis; 0 = unknown. */
    final long midnight;
    final String dotsFrom;
    final String dotsTo;

    Meta(int version, String from, String to, String clock, int weekStartsOn) {
      this(version, from, to, clock, weekStartsOn, 0L, null, null);
    }

    Meta(int version, String from, String to, String clock, int weekStartsOn,
        long midnight, String dotsFrom, String dotsTo) {
      // The shorter forms fill in no week edges, day start 7, bold on, and null overlap and
      // outline. These match what meta() reads for absent fields.
      this(version, from, to, clock, weekStartsOn, midnight, dotsFrom, dotsTo, null, null, 7);
    }

    Meta(int version, String from, String to, String clock, int weekStartsOn,
        long midnight, String dotsFrom, String dotsTo, String weekFrom, String weekTo, int dayStart) {
      this(version, from, to, clock, weekStartsOn, midnight, dotsFrom, dotsTo, weekFrom, weekTo, dayStart, true);
    }

    Meta(int version, String from, String to, String clock, int weekStartsOn,
        long midnight, String dotsFrom, String dotsTo, String weekFrom, String weekTo, int dayStart, boolean bold) {
      this(version, from, to, clock, weekStartsOn, midnight, dotsFrom, dotsTo, weekFrom, weekTo, dayStart, bold, null);
    }

    Meta(int version, String from, String to, String clock, int weekStartsOn,
        long midnight, String dotsFrom, String dotsTo, String weekFrom, String weekTo, int dayStart, boolean bold, String overlap) {
      this(version, from, to, clock, weekStartsOn, midnight, dotsFrom, dotsTo, weekFrom, weekTo, dayStart, bold, overlap, null);
    }

    Meta(int version, String from, String to, String clock, int weekStartsOn,
        long midnight, String dotsFrom, String dotsTo, String weekFrom, String weekTo, int dayStart, boolean bold, String overlap, String outline) {
      this.outline = WeekRules.outline(outline);
      this.overlap = WeekRules.mode(overlap);
      this.bold = bold;
      this.weekFrom = weekFrom;
      this.weekTo = weekTo;
      // For example, 15 reads 12 and -1 reads 0.
      this.dayStart = Math.max(0, Math.min(12, dayStart));
      this.version = version;
      this.from = from;
      this.to = to;
      this.clock = clock;
      this.weekStartsOn = weekStartsOn;
      this.midnight = midnight;
      this.dotsFrom = dotsFrom;
      this.dotsTo = dotsTo;
    }

    boolean readable() {
      // Only exactly VERSION is read. An older or newer meta, or one missing either edge, declares
      // no window, so knows(), knowsWeek() and knowsDots() all return false.
      return version == VERSION && from != null && to != null;
    }
  }

  static final class Summary {
    /** Routines from the `started` records. */
    List<Routine> started = new ArrayList<>();
    /** Whether the payload carried routine data or the `routines-in` marker. */
    boolean routinesIn = false;
    final Meta meta;
    final List<Event> events;
    final List<Event> weekEvents;
    final List<Routine> routines;
    final List<Brae> brae;
    final Home home;
    final List<Event> dots;
    final Run run;

    Summary(Meta meta, List<Event> events, List<Event> weekEvents, List<Routine> routines,
        List<Brae> brae, Home home, List<Event> dots, Run run) {
      this.meta = meta;
      this.events = events;
      this.weekEvents = weekEvents;
      this.routines = routines;
      this.brae = brae;
      this.home = home;
      this.dots = dots;
      this.run = run;
    }

    Summary(Meta meta, List<Event> events, List<Routine> routines, List<Brae> brae, Home home) {
      this(meta, events, routines, brae, home, new ArrayList<Event>(), null);
    }

    Summary(Meta meta, List<Event> events, List<Routine> routines, List<Brae> brae, Home home,
        List<Event> dots, Run run) {
      // The same list object serves as both events and weekEvents.
      this(meta, events, events, routines, brae, home, dots, run);
    }

    /** True when a readable declared window covers this day. */
    boolean knows(String day) {
      return meta != null && meta.readable() && day.compareTo(meta.from) >= 0 && day.compareTo(meta.to) <= 0;
    }

    /** The week window's coverage, falling back to knows() when it has no edges. */
    boolean knowsWeek(String day) {
      if (meta == null || !meta.readable()) return false;
      // Both week edges are needed. One edge alone falls back to the event window.
      if (meta.weekFrom == null || meta.weekTo == null) return knows(day);
      return day.compareTo(meta.weekFrom) >= 0 && day.compareTo(meta.weekTo) <= 0;
    }

    /** knows(), widened by the dots' own declared edges. */
    boolean knowsDots(String day) {
      if (knows(day)) return true;
      return meta != null && meta.readable() && meta.dotsFrom != null && meta.dotsTo != null
          && day.compareTo(meta.dotsFrom) >= 0 && day.compareTo(meta.dotsTo) <= 0;
    }

    /**
     * Whether midnight of the `from` day in {@code zone} equals the declared midnight. An
     * absent midnight or a short `from` passes.
     */
    boolean sameZone(TimeZone zone) {
      if (meta == null || meta.midnight == 0L || meta.from == null || meta.from.length() < 10) return true;
      Calendar c = Calendar.getInstance(zone);
      c.clear();
      // Reads `from` as year, month and day at fixed offsets. Calendar months are zero-based,
      // hence the -1. clear() zeroes the milliseconds too, so the equality check is exact.
      c.set(Integer.parseInt(meta.from.substring(0, 4)),
          Integer.parseInt(meta.from.substring(5, 7)) - 1,
          Integer.parseInt(meta.from.substring(8, 10)), 0, 0, 0);
      // For example, a midnight computed one hour east of {@code zone} differs by 3,600,000 ms and
      // fails.
      return c.getTimeInMillis() == meta.midnight;
    }

    /** The conversation time-boxed around now, or null. */
    Brae braeAt(long now) {
      // When several conversations cover now, the first in record order wins.
      for (Brae b : brae) if (b.holds(now)) return b;
      return null;
    }

    /** The day's routines in declaration order. */
    List<Routine> routinesOn(String day) {
      List<Routine> out = new ArrayList<>();
      for (Routine r : routines) if (r.day.equals(day)) out.add(r);
      return out;
    }

    boolean covers(String day) {
      // Uses the device's current default zone.
      return covers(day, TimeZone.getDefault());
    }

    /** Whether the declared window contains {@code day} and was computed in {@code zone}. */
    boolean covers(String day, TimeZone zone) {
      return knows(day) && sameZone(zone);
    }
  }
}

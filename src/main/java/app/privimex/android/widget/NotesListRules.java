package app.privimex.android.widget;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The notes-list widget's pure logic: which notes are listed and in what order, their titles and
 *  previews, and the relative times shown beside them. */
final class NotesListRules {

  private NotesListRules() {}

  /** Where the rows come from. */
  static final String FROM_PINNED = "pinned";
  static final String FROM_RECENT = "recent";
  static final String FROM_FOLDER = "folder";
  static final List<String> FROMS = Arrays.asList(FROM_PINNED, FROM_RECENT, FROM_FOLDER);

  /** How a folder's rows are ordered. */
  static final String ORDER_UPDATED = "updated";
  static final String ORDER_CREATED = "created";
  static final String ORDER_ALPHA = "alpha";
  static final String ORDER_CUSTOM = "custom";
  static final List<String> ORDERS = Arrays.asList(ORDER_UPDATED, ORDER_CREATED, ORDER_ALPHA, ORDER_CUSTOM);

  static final String PINNED_NAME = "Pinned notes";
  static final String RECENT_NAME = "Recent notes";

  static final String PINNED_MARK = "\uD83D\uDCCC";
  static final String FAVOURITE_MARK = "\u2605";

  /** Longest preview before it is cut with an ellipsis, and the most rows a list holds. */
  static final int PREVIEW_LIMIT = 90;
  static final int MOST = 60;

  /** Messages shown in place of an empty or unusable list. */
  static final String FOLDER_GONE =
      "This folder is unavailable. Choose another in the widget\u2019s settings.";
  static final String CHOOSE_FOLDER = "Choose a folder in the widget\u2019s settings.";
  static final String NO_PINNED =
      "No pinned notes yet. Pin a note in Notes and it shows here.";
  static final String NO_NOTES = "No notes yet. Your newest notes show here.";
  static final String FOLDER_EMPTY = "Nothing in this folder yet.";

  /** The soonest a relative time is scheduled to be refreshed, five minutes from now. */
  static final long FRESH_MS = 5L * 60 * 1000;

  static final String BAR = "New note\u2026";

  static final String BIG_LABEL = "New note";

  /** A list item's leading check-box marker such as "- [!] " or "* [?] ", matched at each line start. */
  private static final Pattern MARK_BOX =
      Pattern.compile("^[ \\t]*[-*][ \\t]+\\[[!?]\\][ \\t]+",
          Pattern.MULTILINE);

  /** The body with those markers removed; null reads as empty. */
  static String unmarked(String body) {
    return body == null ? "" : MARK_BOX.matcher(body).replaceAll("");
  }

  /** The title a note shows under: its own title, or one taken from the unmarked body. */
  static String title(String title, String body) {
    return NotesWidgetRules.noteTitle(title, unmarked(body));
  }

  /** The line shown under the title. Without a title of its own, the first non-empty line of the body
   *  served as the title and is skipped; the remaining non-empty lines are joined with " \u00b7 " and
   *  cut to {@link #PREVIEW_LIMIT} characters. */
  static String preview(String title, String body) {
    body = unmarked(body);
    // A limit of -1 keeps trailing empty lines, so line indices still match the body.
    String[] lines = body.split("\n", -1);
    // Index of the first line the preview may use. With a title it is 0; otherwise it is the line
    // after the title line. If no line has text, -1 becomes 0 and the whole body is used.
    int firstLine = 0;
    if (title == null || NotesWidgetRules.jsTrim(title).isEmpty()) {
      firstLine = -1;
      for (int i = 0; i < lines.length && firstLine < 0; i++) {
        // The first line with any text left after stripping markdown is the title line.
        String bare = NotesWidgetRules.withoutLeftoverMarkers(NotesWidgetRules.plainLine(lines[i]));
        if (!bare.isEmpty()) firstLine = i;
      }
      firstLine++;
    }
    body = String.join("\n", Arrays.asList(lines).subList(Math.min(firstLine, lines.length), lines.length));
    StringBuilder out = new StringBuilder();
    for (String line : NotesWidgetRules.plainLine(body).split("\n", -1)) {
      line = NotesWidgetRules.withoutLeftoverMarkers(line);
      if (line.isEmpty()) continue;
      if (out.length() > 0) out.append(" \u00b7 ");
      out.append(line);
    }
    String s = out.toString();
    // The preview is cut at 90 characters, any trailing spaces are dropped, and one ellipsis is
    // added, so it is at most 91 characters long.
    if (s.length() > PREVIEW_LIMIT) {
      s = NotesWidgetRules.jsTrimEnd(s.substring(0, PREVIEW_LIMIT)) + "\u2026";
    }
    return s;
  }

  /**
   * A relative time: "just now", minutes, hours today, "yesterday", days within the week, then the
   * date. Days are counted between calendar midnights in the given zone. Returns "" for an instant
   * that does not parse.
   */
  static String ago(String iso, long now, TimeZone zone, String format) {
    Long t = parseIso(iso, zone);
    if (t == null) return "";
    // Rounds to the nearest minute. 29 s is 0 ("just now") and 30 s is 1 ("1m ago"). A future
    // instant also reads "just now".
    long mins = Math.round((now - t) / 60000.0);
    if (mins < 1) return "just now";
    if (mins < 60) return mins + "m ago";
    // Rounding absorbs 23- and 25-hour days at daylight-saving changes, so a day count is always a
    // whole number of midnights.
    long days = Math.round((startOfDay(now, zone) - startOfDay(t, zone)) / 86400000.0);
    // Same calendar day and an hour or more old. 90 minutes rounds to "2h ago".
    if (days == 0) return Math.round(mins / 60.0) + "h ago";
    if (days == 1) return "yesterday";
    if (days < 7) return days + "d ago";
    return date(t, zone, format);
  }

  private static final String[] MONTHS = {
    "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
  };

  /** The date in the given format: "dd/MM/yyyy", "yyyy-MM-dd", or otherwise "d Mon yyyy". */
  static String date(long t, TimeZone zone, String format) {
    Calendar d = Calendar.getInstance(zone);
    d.setTimeInMillis(t);
    int day = d.get(Calendar.DAY_OF_MONTH);
    // Calendar months run 0 to 11, hence the +1 and the direct index into MONTHS.
    int month = d.get(Calendar.MONTH);
    int year = d.get(Calendar.YEAR);
    if ("dd/MM/yyyy".equals(format)) {
      return pad(day) + "/" + pad(month + 1) + "/" + year;
    }
    if ("yyyy-MM-dd".equals(format)) {
      return year + "-" + pad(month + 1) + "-" + pad(day);
    }
    return day + " " + MONTHS[month] + " " + year; // short form, no leading zero
  }

  private static String pad(int n) {
    return n < 10 ? "0" + n : String.valueOf(n);
  }

  /**
   * The instant at which the relative time from {@link #ago} next reads differently, clamped to no
   * sooner than {@link #FRESH_MS} from now and no later than the next midnight. Returns 0 when the
   * instant does not parse or the text has become a fixed date.
   */
  static long nextChange(String iso, long now, TimeZone zone) {
    Long t = parseIso(iso, zone);
    if (t == null) return 0L;
    long midnight = startOfDay(now, zone);
    long mins = Math.round((now - t) / 60000.0);
    long days = Math.round((midnight - startOfDay(t, zone)) / 86400000.0);
    long inexact;
    Calendar until = Calendar.getInstance(zone);
    until.setTimeInMillis(midnight);
    // Adding a calendar day, not 24 hours, lands on the real next midnight across daylight-saving
    // changes.
    until.add(Calendar.DAY_OF_MONTH, 1);
    if (mins < 60) {
      // The count shown rises once the age reaches mins + 0.5 minutes. For an age of 2m10s it
      // shows 2, and the change comes at t + 2m30s.
      inexact = t + (mins + 1) * 60000L - 30000L; // when the rounded minute count next goes up
    } else if (days == 0) {
      // The hour count rises when the rounded minute count reaches h*60+30. For 100 minutes, h is
      // 2 and the change comes at 150 minutes, which reads 3h.
      inexact = t + (long) (Math.round(mins / 60.0) * 60 + 30) * 60000L - 30000L; // when the rounded hour count next goes up
    } else if (days < 7) {
      return until.getTimeInMillis(); // the day count changes at midnight
    } else {
      return 0L; // shown as a date, which does not change
    }
    // Because of the five-minute floor, the minute text can lag by up to five minutes. The
    // midnight ceiling is when "yesterday" and day counts switch.
    return Math.min(Math.max(inexact, now + FRESH_MS), until.getTimeInMillis());
  }

  private static long startOfDay(long t, TimeZone zone) {
    Calendar c = Calendar.getInstance(zone);
    c.setTimeInMillis(t);
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }

  /**
   * An ISO date and time such as "2024-01-02T03:04:05.678+01:00". A Z or an offset names the zone;
   * without one the given zone is used. Fractions past milliseconds are cut. Returns null when the
   * text does not match.
   */
  private static final Pattern ISO = Pattern.compile(
      "^(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d+))?)?(Z|[+-]\\d{2}(?::?\\d{2})?)?\\z");

  static Long parseIso(String iso, TimeZone zone) {
    if (iso == null) return null;
    Matcher m = ISO.matcher(iso.trim());
    // The ^ and \z anchors make find() accept only a whole-string match.
    if (!m.find()) return null;
    String off = m.group(8);
    if (off != null) {
      String id;
      if ("Z".equals(off)) {
        id = "UTC";
      } else {
        StringBuilder gmt = new StringBuilder("GMT");
        // "+05" becomes "+05:00" and "+0530" becomes "+05:30", giving ids like "GMT+05:30".
        if (off.length() == 3) off += ":00";
        else if (!off.contains(":")) off = off.substring(0, 3) + ":" + off.substring(3);
        id = gmt.append(off).toString();
      }
      zone = TimeZone.getTimeZone(id);
    }
    Calendar c = Calendar.getInstance(zone);
    // Clearing first keeps milliseconds and other unset fields at zero.
    c.clear();
    c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
        Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
        m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
    int ms = 0;
    String frac = m.group(7);
    // ".5" becomes 500 ms and ".123456" becomes 123 ms.
    if (frac != null) ms = Integer.parseInt((frac + "00").substring(0, 3));
    return c.getTimeInMillis() + ms;
  }

  /**
   * Which notes go in, and in what order, capped at {@link #MOST}. Recent lists every note newest
   * first; pinned lists pinned notes; folder lists the notes in the folder and every folder under it
   * in the chosen order. Outside recent, pinned notes come first.
   */
  static List<Note> listed(List<Note> notes, List<Folder> folders, String from, String folderId, String order) {
    List<Note> out = new ArrayList<>();
    if (FROM_FOLDER.equals(from)) {
      // With no folder chosen, the list is empty.
      if (folderId == null || folderId.isEmpty()) return out;
      Set<String> inside = subtree(folders, folderId); // descendants too
      for (Note n : notes) {
        // Notes without a folder never appear in a folder list.
        if (n.folderId != null && inside.contains(n.folderId)) out.add(n);
      }
    } else {
      for (Note n : notes) {
        if (FROM_PINNED.equals(from) && !n.pinned) continue;
        out.add(n);
      }
    }
    // Sort by id first so that ties keep a fixed order.
    Collections.sort(out, (a, b) -> a.id.compareTo(b.id));
    // Timestamps compare as text, which gives time order only while they share one ISO format. A
    // missing timestamp is "" and sorts last.
    Comparator<Note> updated = (a, b) -> b.updatedAt.compareTo(a.updatedAt);
    Comparator<Note> cmp = updated;
    if (!FROM_RECENT.equals(from)) {
      if (!FROM_FOLDER.equals(from)) order = ORDER_UPDATED; // only a folder list has a choice of order
      if (ORDER_CREATED.equals(order)) {
        cmp = (a, b) -> b.createdAt.compareTo(a.createdAt);
      } else if (ORDER_ALPHA.equals(order)) {
        Collator coll = Collator.getInstance(Locale.ROOT);
        // Primary strength ignores case and accents.
        coll.setStrength(Collator.PRIMARY);
        Map<String, String> titles = new HashMap<>();
        for (Note n : out) titles.put(n.id, title(n.title, n.body));
        cmp = (a, b) -> coll.compare(titles.get(a.id), titles.get(b.id)); // titles computed once, not on every compare
      } else if (ORDER_CUSTOM.equals(order)) {
        cmp = (a, b) -> {
          // Lower position comes first. Equal positions fall back to newest update.
          int c = Double.compare(a.position, b.position);
          return c != 0 ? c : updated.compare(a, b);
        };
      }
      final Comparator<Note> inner = cmp;
      cmp = (a, b) -> {
        if (a.pinned != b.pinned) return a.pinned ? -1 : 1; // pinned first
        return inner.compare(a, b);
      };
    }
    Collections.sort(out, cmp);
    // A copy, so the result does not hold the longer list behind it.
    return out.size() > MOST ? new ArrayList<>(out.subList(0, MOST)) : out;
  }

  /** The folder and every folder under it. */
  static Set<String> subtree(List<Folder> folders, String id) {
    Map<String, List<String>> children = new HashMap<>();
    for (Folder f : folders) {
      // Folders with no parent are never anyone's child.
      if (f.parentId == null) continue;
      children.computeIfAbsent(f.parentId, k -> new ArrayList<>()).add(f.id);
    }
    Set<String> seen = new HashSet<>();
    // The starting id is always included, even if no folder has it.
    seen.add(id);
    List<String> stack = new ArrayList<>();
    stack.add(id);
    while (!stack.isEmpty()) {
      List<String> kids = children.get(stack.remove(0));
      if (kids == null) continue;
      // The seen check stops a loop in parent links from repeating forever. Each folder is visited
      // once.
      for (String k : kids) if (seen.add(k)) stack.add(k);
    }
    return seen;
  }

  /** A note with the fields the widget reads. */
  static final class Note {
    final String id;
    final String folderId;
    final String title;
    final String body;
    final String icon;
    final String accent;
    final double position;
    final boolean pinned;
    final boolean favourite;
    final String createdAt;
    final String updatedAt;

    Note(String id, String folderId, String title, String body, String icon, String accent,
        double position, boolean pinned, boolean favourite, String createdAt, String updatedAt) {
      this.id = id;
      this.folderId = folderId;
      this.title = title;
      // Body and timestamps are never null, so preview and sorting can use them directly.
      this.body = body == null ? "" : body;
      this.icon = icon;
      this.accent = accent;
      this.position = position;
      this.pinned = pinned;
      this.favourite = favourite;
      this.createdAt = createdAt == null ? "" : createdAt;
      this.updatedAt = updatedAt == null ? "" : updatedAt;
    }
  }

  /** A folder: the two fields a subtree needs. */
  static final class Folder {
    final String id;
    final String parentId;

    Folder(String id, String parentId) {
      this.id = id;
      this.parentId = parentId;
    }
  }
}

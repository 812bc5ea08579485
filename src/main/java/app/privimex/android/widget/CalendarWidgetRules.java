package app.privimex.android.widget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * What the calendar widget decides, free of {@code android.*} so it can be tested on
 * the JVM.
 *
 * <p>Day strings are {@code YYYY-MM-DD}, clocks are minutes since midnight, words are
 * English.
 */
final class CalendarWidgetRules {
    private CalendarWidgetRules() {}

    // ---- wire values ----------------------------------------------------------

    static final String SHOW_TODAY = "today";
    static final String SHOW_AGENDA = "agenda";
    static final String SHOW_MONTH = "month";
    static final String SHOW_WEEK = "week";
    static final String SHOW_NEXT = "next";

    static final String DEFAULT_COLOUR = "loch";

    // ---- sizes ----------------------------------------------------------------

    static final int ROW_DP = 40;
    static final int ROW_GAP_DP = 2;
    static final int MONTH_ROW_DP = 30;
    static final int HEADING_DP = 22;

    static final int CORNER_DP = 44;

    static final int NEXT_DAYS = 7;
    static final int AGENDA_DAYS = 13;

    // ---- words ----------------------------------------------------------------

    static final String ALL_DAY = "All day";
    static final String LATE = "Late";
    static final String SKIPPED = "Skipped";
    static final String DUE = "Due";

    static final String NAME = "Calendar";
    static final String AGENDA_TITLE = "Next two weeks";

    static final String MOON_FULL = "full";
    static final String MOON_NEW = "new";

    static final String NOTHING_TODAY = "Nothing on today.";
    static final String NOTHING_THIS_WEEK = "Nothing coming up this week.";
    static final String CLEAR_FORTNIGHT = "A clear fortnight.";
    static final String STALE = "Open Snod to see what\u2019s next.";
    static final String MONTH_UNKNOWN = "Open Snod to see what\u2019s on this month.";
    static final String WEEK_TALLER = "Make the widget taller to see the week.";
    static final String WEEK_UNKNOWN = "Open Snod to see these days.";

    static String moreToday(int more) { return "+" + more + " more today"; }

    static String more(int more) { return "+" + more + " more"; }

    /** Says there is more to see after the given day. */
    static String afterWords(String iso) { return "Open Snod to see what\u2019s after " + shortDate(iso) + "."; }

    /** The sky line: the event's title for one, a count plus titles for two or more. */
    static String skyWords(List<WidgetSummary.Event> sky) {
        if (sky.size() == 1) return sky.get(0).title;
        StringBuilder names = new StringBuilder();
        for (WidgetSummary.Event e : sky) names.append(names.length() == 0 ? "" : ", ").append(e.title);
        return sky.size() + " in the sky: " + names;
    }

    // ---- which picture ----------------------------------------------------------

    enum Show { TODAY, AGENDA, MONTH, NEXT, WEEK }

    static Show showOf(String show) {
        if (SHOW_AGENDA.equals(show)) return Show.AGENDA;
        if (SHOW_MONTH.equals(show)) return Show.MONTH;
        if (SHOW_NEXT.equals(show)) return Show.NEXT;
        if (SHOW_WEEK.equals(show)) return Show.WEEK;
        return Show.TODAY;
    }

    // ---- dates ----------------------------------------------------------------

    private static final String[] WEEKDAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    private static final String[] WEEKDAYS_LONG = {
            "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    private static final String[] MONTHS = {
            "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    /** The day at noon UTC, so no daylight-saving shift disturbs the day arithmetic. */
    static Calendar day(String iso) {
        // clear() zeroes the milliseconds and other fields, so two calls for the same day always
        // compare equal.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        cal.clear();
        // Reads fixed positions, so the string must be exactly YYYY-MM-DD. The month is made
        // 0-based. Calendar is lenient by default, so an out-of-range day rolls into the next
        // month instead of throwing.
        cal.set(Integer.parseInt(iso.substring(0, 4)),
                Integer.parseInt(iso.substring(5, 7)) - 1,
                Integer.parseInt(iso.substring(8, 10)), 12, 0, 0);
        return cal;
    }

    static String iso(Calendar cal) { return TasksWidgetRules.isoDay(cal); }

    static String plusDays(String iso, int days) {
        Calendar cal = day(iso);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return iso(cal);
    }

    static String shortDate(String iso) {
        Calendar cal = day(iso);
        // DAY_OF_WEEK runs 1 (Sunday) to 7, hence the -1 into the Sunday-first arrays.
        return WEEKDAYS[cal.get(Calendar.DAY_OF_WEEK) - 1] + " "
                + cal.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[cal.get(Calendar.MONTH)];
    }

    static String longDay(String iso) {
        Calendar cal = day(iso);
        return WEEKDAYS_LONG[cal.get(Calendar.DAY_OF_WEEK) - 1] + " "
                + cal.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[cal.get(Calendar.MONTH)];
    }

    /**
     * month is 0-based, as Calendar.MONTH gives it.
     */
    static String monthTitle(int year, int month) {
        return MONTHS[month] + " " + year;
    }

    static String dayHeading(String iso, String today) {
        if (iso.equals(today)) return "Today";
        // Goes through plusDays, so Tomorrow is recognised across month and year ends.
        if (iso.equals(plusDays(today, 1))) return "Tomorrow";
        return shortDate(iso);
    }

    /** Minutes since midnight as a clock, 24-hour or 12-hour with am/pm. */
    static String clock(int minutes, boolean twelve) {
        // The clamp keeps 0..1440, where 1440 is the end of the day. In 12-hour form that end
        // reads "12:00 am" like midnight. For example, 810 reads "13:30" or "1:30 pm".
        minutes = Math.max(0, Math.min(1440, minutes));
        if (minutes == 1440) return twelve ? "12:00 am" : "24:00";
        int h = minutes / 60, m = minutes % 60;
        if (!twelve) return String.format(Locale.ROOT, "%02d:%02d", h, m);
        return new StringBuilder()
                .append(h % 12 == 0 ? 12 : h % 12)
                .append(String.format(Locale.ROOT, ":%02d ", m))
                .append(h < 12 ? "am" : "pm")
                .toString();
    }

    /** The time a row opens with: its start clock when timed, else {@code DUE} for a
     * task and {@code ALL_DAY} for anything else. */
    static String rowTime(WidgetSummary.Event e, boolean twelve) {
        // A negative start marks a row with no time.
        if (!e.allDay && e.start >= 0) return clock(e.start, twelve);
        return "tasks".equals(e.origin) ? DUE : ALL_DAY;
    }

    /** "until" plus the end clock for a timed event with an end after its start, else "". */
    static String until(WidgetSummary.Event e, boolean twelve) {
        // An end equal to or before the start gives no "until".
        return e.allDay || e.start < 0 || e.end <= e.start
                ? ""
                : "until " + clock(e.end, twelve);
    }

    /** The shape of a multi-day bar within the week shown. */
    static String barShape(boolean carried, boolean continues) {
        if (carried && continues) return "both";
        if (carried) return "start";
        return continues ? "end" : "mid";
    }

    /** A bar's spoken description, counting the whole run rather than the slice in view. */
    static String barWords(WidgetSummary.Event e, int days, int more) {
        // A run count below the days shown is ignored, so the count is never less than what is
        // visible.
        int count = Math.max(days, e.runCount);
        return new StringBuilder().append(e.title).append(", all day, ").append(count).append(" days")
                .append(more > 0 ? ", and " + more + " more" : "")
                .append(". Open in Snod").toString();
    }

    // ---- filtering ------------------------------------------------------------

    /** Whether an event is shown, given the hidden calendars and the per-origin switches. */
    static boolean keep(WidgetSummary.Event e, List<String> hidden,
                        boolean showTasks, boolean showRoutines, boolean showSky) {
        // The hidden-calendar test runs before the origin switches, so a hidden calendar hides its
        // rows whatever their origin. Origins other than sky, tasks and routine always show.
        // hidden must not be null.
        if (e.calendarId != null && hidden.contains(e.calendarId)) return false;
        if ("sky".equals(e.origin)) return showSky;
        if ("tasks".equals(e.origin)) return showTasks;
        if (!"routine".equals(e.origin)) return true;
        return showRoutines;
    }

    /** The hidden calendar ids, from a comma-separated list. */
    static List<String> hidden(String csv) {
        List<String> ids = new ArrayList<>();
        if (csv != null && !csv.isEmpty()) {
            // split drops trailing empties, and the isEmpty test drops the ones between doubled
            // commas. Ids are not trimmed, so " a" and "a" differ.
            for (String id : csv.split(",")) if (!id.isEmpty()) ids.add(id);
        }
        return ids;
    }

    static List<WidgetSummary.Event> on(List<WidgetSummary.Event> from, String iso) {
        List<WidgetSummary.Event> out = new ArrayList<>();
        for (WidgetSummary.Event e : from) if (e.day.equals(iso)) out.add(e);
        return out;
    }

    /** Every kept row for a day, sky included. */
    static List<WidgetSummary.Event> dayList(List<WidgetSummary.Event> kept) {
        // A copy, so the caller may change it without touching kept.
        return new ArrayList<>(kept);
    }

    /** Every kept row for a day in the month view; of the moon phases only full and new stay. */
    static List<WidgetSummary.Event> monthDayList(List<WidgetSummary.Event> kept) {
        List<WidgetSummary.Event> out = new ArrayList<>();
        for (WidgetSummary.Event e : kept) {
            // Only moon events other than full and new are dropped; other sky events stay.
            if ("sky".equals(e.origin) && "moon".equals(e.skyKind)
                    && !MOON_FULL.equals(e.moon) && !MOON_NEW.equals(e.moon)) continue;
            out.add(e);
        }
        return out;
    }

    // ---- the sky and the rest ---------------------------------------------------

    /** Only the sky events. */
    static List<WidgetSummary.Event> skyOf(List<WidgetSummary.Event> kept) {
        List<WidgetSummary.Event> out = new ArrayList<>();
        for (WidgetSummary.Event e : kept) if ("sky".equals(e.origin)) out.add(e);
        return out;
    }

    /** Everything but the sky events. */
    static List<WidgetSummary.Event> listable(List<WidgetSummary.Event> kept) {
        List<WidgetSummary.Event> out = new ArrayList<>();
        for (WidgetSummary.Event e : kept) if (!"sky".equals(e.origin)) out.add(e);
        return out;
    }

    /** The first event starting after {@code now} that is not done, skipped or sky, or null. */
    static WidgetSummary.Event next(List<WidgetSummary.Event> kept, long now) {
        for (WidgetSummary.Event e : kept) {
            // Returns the first match in list order, not the earliest start, so kept must already
            // be in time order. An event starting exactly at now is passed over.
            if (e.startsAt > now && !e.done() && !e.skipped() && !"sky".equals(e.origin)) return e;
        }
        return null;
    }

    /** Minutes until {@code startsAt}, rounded up — shared by {@link #when} and
     * {@link #redrawAt} so the two agree. */
    static long minutesAway(long startsAt, long now) {
        // Rounds up: 61 seconds away is 2 minutes, exactly 60 seconds is 1. Up to two minutes past
        // the start still gives 0, because division truncates toward zero.
        return (startsAt - now + 59_999) / 60_000;
    }

    /** When the event starts, in words: "now", "in N min" in five-minute steps under an
     * hour, then its clock, with the date when it is not today. */
    static String when(WidgetSummary.Event e, long now, String today, boolean twelve) {
        long mins = minutesAway(e.startsAt, now);
        if (mins <= 2) return "now";
        // Rounds up to five minutes: 3 becomes 5 and 13 becomes 15. 56 to 60 become 60 and fall
        // through to the clock, so "in 60 min" never shows.
        long away = (mins + 4) / 5 * 5;
        if (away < 60) return "in " + away + " min";
        if (e.day.equals(today)) return "at " + clock(e.start, twelve);
        return shortDate(e.day) + ", " + clock(e.start, twelve);
    }

    /**
     * When the words from {@link #when} next change: an hour before the start while it
     * is further off, then each five-minute step, then two minutes before the start.
     * Zero when there is no next event.
     */
    static long redrawAt(WidgetSummary.Event next, long now) {
        if (next == null) return 0;
        long mins = minutesAway(next.startsAt, now);
        // Further than an hour off, the clock text stays put until an hour before the start.
        if (mins > 60) return next.startsAt - 3_600_000;
        // The same five-minute step when() shows. A shown value S holds until S-5 minutes remain.
        // At 23 minutes away, S is 25 and the next redraw is 20 minutes before the start.
        long shown = mins <= 2 ? 0 : (mins + 4) / 5 * 5;
        long tick = next.startsAt - (shown <= 5 ? 120_000 : (shown - 5) * 60_000);
        // A tick already at or before now, as happens once "now" shows, moves to the start itself.
        // The result is never after the start.
        return Math.min(tick <= now ? next.startsAt : tick, next.startsAt);
    }

    // ---- the fortnight ----------------------------------------------------------

    /** Events from today on, grouped by day in the order given; done events only for today. */
    static Map<String, List<WidgetSummary.Event>> agenda(List<WidgetSummary.Event> kept, String today) {
        Map<String, List<WidgetSummary.Event>> out = new LinkedHashMap<>();
        for (WidgetSummary.Event e : kept) {
            // Done events are dropped before the date test, so only today's done ones survive.
            if (e.done() && !e.day.equals(today)) continue;
            // Plain string comparison orders YYYY-MM-DD days correctly. The map keeps first-seen
            // order, so days come out in input order.
            if (e.day.compareTo(today) < 0) continue;
            out.computeIfAbsent(e.day, d -> new ArrayList<>()).add(e);
        }
        return out;
    }

    // ---- pips ----------------------------------------------------------------

    /** A calendar event's or routine's own colour when it has one, else the origin's colour. */
    static String colourOf(WidgetSummary.Event e) {
        // Only calendar and routine events use their own colour. A routine without one falls to
        // moss below; every other origin ignores e.colour.
        if (("calendar".equals(e.origin)
                || "routine".equals(e.origin)) && e.colour != null) return e.colour;
        // e.origin must not be null here: a switch on a null string throws.
        switch (e.origin) {
            case "meal":    return "lichen";
            case "holiday": return "rowan";
            case "sky":     return "thrift";
            case "routine": return "moss";
            case "tasks":   return "heather";
            default:        return DEFAULT_COLOUR;
        }
    }

    // ---- the month -----------------------------------------------------------

    /** One grid cell, everything the drawing reads. */
    static final class Cell {
        final String day;
        final int date;
        final boolean inMonth;
        final boolean today;
        final List<String> dots;
        final String moon;

        Cell(String day, int date, boolean inMonth, boolean today, List<String> dots, String moon) {
            this.day = day;
            this.date = date;
            this.inMonth = inMonth;
            this.today = today;
            this.dots = dots;
            this.moon = moon;
        }
    }

    /** The day letters, Sunday first. */
    private static final String[] LETTERS = {"S", "M", "T", "W", "T", "F", "S"};

    /** The day letters rotated to start at {@code firstDay} (0 is Sunday). */
    static String[] letters(int firstDay) {
        String[] out = new String[7];
        // firstDay 1 gives M T W T F S S.
        for (int i = 0; i < 7; i++) out[i] = LETTERS[(i + firstDay) % 7];
        return out;
    }

    /**
     * How many rows of {@code rowDp} fit in {@code heightDp}, with a 2dp gap between rows.
     */
    static int rowsThatFit(int heightDp, int rowDp) {
        if (heightDp < rowDp) return 0;
        // n rows take n*rowDp + (n-1)*2 dp. A height of 100 with 30dp rows fits 70/32 + 1 = 3
        // rows, using 94dp.
        return (heightDp - rowDp) / (rowDp + 2) + 1;
    }

    /**
     * How many rows are drawn and how many are left over. When everything fits and
     * nothing is hidden, all rows are drawn; otherwise {@link #CORNER_DP} is kept free
     * and only the rows that fit in the rest are drawn.
     *
     * @return {rows drawn, rows left over}
     */
    static int[] fit(int rows, int heightDp, int rowDp, boolean anyHidden) {
        int fitting = rowsThatFit(heightDp, rowDp);
        // The corner is only kept free when something must be reported as left over.
        if (!anyHidden && rows <= fitting) return new int[] {rows, 0};
        // With 8 rows, height 200, 40dp rows and something hidden, 156/42 + 1 = 4 are drawn and 4
        // are left over.
        int drawn = Math.min(rows, rowsThatFit(heightDp - CORNER_DP, rowDp));
        return new int[] {drawn, rows - drawn};
    }

    /**
     * The cells of the month {@code offset} months from the one {@code today} is in,
     * whole weeks starting on {@code firstDay} (0 is Sunday), with up to three distinct
     * colour dots per day and a full or new moon.
     */
    static List<Cell> month(String today, int offset, int firstDay, List<WidgetSummary.Event> kept) {
        Calendar cal = day(today);
        // Moving to the 1st before adding months keeps a day like the 31st from spilling into the
        // following month.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, offset);
        final int month = cal.get(Calendar.MONTH);
        Calendar start = (Calendar) cal.clone();
        // Steps back to the week's first day. When the 1st is a Wednesday (DAY_OF_WEEK 4) and
        // firstDay is 1, this goes back (4-1-1+7)%7 = 2 days, to Monday.
        start.add(Calendar.DAY_OF_MONTH, -((start.get(Calendar.DAY_OF_WEEK) - 1 - firstDay + 7) % 7));
        List<Cell> out = new ArrayList<>();
        Calendar d = (Calendar) start.clone();
        // Whole weeks are added until one ends with the next day outside the month. That gives
        // four to six rows, with lead and trail days from the neighbouring months.
        do {
            for (int i = 0; i < 7; i++, d.add(Calendar.DAY_OF_MONTH, 1)) {
                String key = iso(d);
                List<String> dots = new ArrayList<>();
                String moon = null;
                for (WidgetSummary.Event e : kept) {
                    if (!e.day.equals(key)) continue;
                    // Sky events give no dot; only a full or new moon is marked.
                    if ("sky".equals(e.origin)) {
                        // The first full or new moon listed for the day wins.
                        if (moon == null && (MOON_FULL.equals(e.moon) || MOON_NEW.equals(e.moon))) moon = e.moon;
                        continue;
                    }
                    String c = colourOf(e);
                    // Dots are distinct colours in list order, capped at three, so later colours
                    // on a busy day are not marked.
                    if (!dots.contains(c) && dots.size() < 3) dots.add(c);
                }
                out.add(new Cell(key, d.get(Calendar.DAY_OF_MONTH),
                        d.get(Calendar.MONTH) == month, key.equals(today), dots, moon));
            }
        } while (d.get(Calendar.MONTH) == month);
        return out;
    }

    static String monthTitleFor(String today, int offset) {
        Calendar cal = day(today);
        // The same first-of-month step as month(), so the title always matches the grid.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, offset);
        return monthTitle(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
    }
}

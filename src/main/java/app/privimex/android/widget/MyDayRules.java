package app.privimex.android.widget;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The words and the breakpoints the My day widget answers to, held apart from Android.
 */
final class MyDayRules {

    /** The widget's own words. */
    static final String NAME = "My day";
    static final String TASKS_DONE = "All done for today";
    static final String NOTHING_LEFT = "Nothing left for today.";
    static final String NO_ROUTINES = "None today";
    static final String NOTHING_DUE = "Nothing due today.";
    static final String NOTHING_AHEAD = "Nothing coming up.";

    /** The join placed between the parts of a line. */
    static final String JOIN = " \u00b7 ";

    /** The smallest sizes the big figure and the label may shrink to. */
    static final int BIG_MIN_SP = 13;
    static final int LABEL_MIN_SP = 6;

    /** From this height the page is laid out tall. */
    static final int TALL_FROM_DP = 300;

    /** From this width three stones sit side by side rather than two. */
    static final int THREE_STONES_FROM_DP = 290;

    /** The least room kept beside a stone's top line. */
    static final int SMALL_BRAE_DP = 44;

    static final int TICK_DP = 32;
    static final int GLYPH_DP = 16;
    static final int GAP_DP = 8;
    static final int PADDING_DP = 8;
    static final int BIG_GAP_DP = 4;
    static final int LABEL_GAP_DP = 6;
    static final int LABEL_SP = 13;
    static final int BIG_SP = 22;

    /** A stone's frame and its edges, and the gap under its title. */
    static final int STONE_FRAME_DP = 25;
    static final int STONE_EDGES_DP = 21;
    static final int STONE_PADDING_DP = 9;
    static final int TITLE_GAP_DP = 2;

    /** The tall layout's stones and the top that carries the name and the line. */
    static final int TALL_STONES_DP = 112;
    static final int TALL_TOP_DP = 84;

    /** The tasks block's head and foot. */
    static final int TASKS_HEAD_DP = 32;
    static final int TASKS_FOOT_DP = 24;

    private static final String[] WEEKDAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday",
            "Friday", "Saturday"};
    private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"};

    /** A clock time, such as "8:00" or "8:00 pm". */
    private static final Pattern CLOCK = Pattern.compile("\\d{1,2}:\\d{2}( [ap]m)?");

    private MyDayRules() {
    }

    /** The tasks left and the events left today, on one line. */
    static String countsLine(int tasksLeft, int eventsToday) {
        // Zero or negative counts are left out, and with neither the line is NOTHING_LEFT. A count
        // of 1 task and 2 events gives "1 task · 2 events".
        if (tasksLeft > 0 && eventsToday > 0) {
            return counted(tasksLeft, "task") + JOIN + counted(eventsToday, "event");
        }
        if (tasksLeft > 0) return counted(tasksLeft, "task");
        if (eventsToday > 0) return counted(eventsToday, "event");
        return NOTHING_LEFT;
    }

    /** The done line, with how many more were done when there are any. */
    static String allDone(int done) {
        // A count of 3 gives "All done for today · +3 more done".
        return done > 0 ? TASKS_DONE + " \u00b7 +" + done + " more done" : TASKS_DONE;
    }

    /** A line made of words takes a full stop unless it already ends in one. */
    static String sentence(String words) {
        // Null and empty give an empty string, not a lone full stop.
        if (words == null || words.isEmpty()) return "";
        char last = words.charAt(words.length() - 1);
        return last == '.' || last == '!' || last == '?' ? words : words + ".";
    }

    /** How many are left to do. */
    static String toDo(int left) {
        return left + " to do";
    }

    private static String counted(int amount, String thing) {
        return amount + " " + thing + (amount == 1 ? "" : "s");
    }

    /** The day as "Weekday day Month". */
    static String longDate(Calendar calendar) {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the -1, while MONTH is already 0-based.
        return WEEKDAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1] + " "
                + calendar.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[calendar.get(Calendar.MONTH)];
    }

    /** A routine's minutes and, when asked, its count of activities. */
    static String routineLength(WidgetSummary.Routine routine, boolean withActivities) {
        StringBuilder out = new StringBuilder();
        // With zero minutes and no activities counted, the string stays empty. 25 minutes and 3
        // activities give "25m · 3 activities".
        if (routine.minutes > 0) {
            out.append(routine.minutes).append('m');
        }
        if (withActivities && routine.activities > 0) {
            if (out.length() > 0) out.append(JOIN);
            out.append(routine.activities).append(routine.activities == 1 ? " activity" : " activities");
        }
        return out.toString();
    }

    /** How many of today's routines are done; skipped ones are not counted. */
    static String routinesDone(List<WidgetSummary.Routine> routines) {
        int done = 0;
        int total = 0;
        for (WidgetSummary.Routine routine : routines) {
            // Skipped routines leave the total too, so one done, one skipped and one open reads "1
            // of 2 done". An empty list reads "0 of 0 done".
            if ("skipped".equals(routine.status)) continue;
            total++;
            if (routine.done()) done++;
        }
        return done + " of " + total + " done";
    }

    static Layout layoutOf(int widthDp, int heightDp) {
        // Width plays no part here; height alone picks the layout.
        return heightDp >= TALL_FROM_DP ? Layout.TALL : Layout.SHORT;
    }

    static int stonesAcross(int widthDp, boolean routinesOff) {
        // With routines off there are two across, whatever the width.
        if (routinesOff) return 2;
        return stonesAcross(widthDp);
    }

    static int stonesAcross(int widthDp) {
        return widthDp >= THREE_STONES_FROM_DP ? 3 : 2;
    }

    /** Where a stone's label goes, by how wide it is against the room beside the figure. */
    static LabelFit labelFit(float labelDp, float roomDp, boolean oneWord) {
        // ALONE covers a label up to GLYPH_DP wider than the room, and smallerLabelSp measures
        // against that same widened room.
        if (labelDp <= roomDp) return LabelFit.BESIDE;
        if (labelDp <= roomDp + GLYPH_DP) return LabelFit.ALONE;
        // A single word cannot wrap, so it shrinks rather than going to two lines.
        if (oneWord) return LabelFit.SMALLER;
        return LabelFit.TWO_LINES;
    }

    static boolean oneWord(String text) {
        return text != null && !text.trim().contains(" ");
    }

    /** The biggest size below {@code fromSp} whose width fits, or {@code minSp}. */
    static int fittingSp(int fromSp, int minSp, float roomDp, WidthAt at) {
        // fromSp itself is never tried, and minSp is returned untested even when it does not fit.
        // Going from 22 down to 13, the loop tries 21 to 14.
        for (int sp = fromSp - 1; sp > minSp; sp--) {
            if (at.dp(sp) <= roomDp) return sp;
        }
        return minSp;
    }

    static int smallerLabelSp(float roomDp, WidthAt at) {
        return fittingSp(LABEL_SP, LABEL_MIN_SP, roomDp + GLYPH_DP, at);
    }

    /** A figure that must not be broken: one word, or a clock time. */
    static boolean wholeFigure(String text) {
        // "8:00 pm" holds a space, so only the clock pattern keeps it whole.
        return text != null && (oneWord(text) || CLOCK.matcher(text.trim()).matches());
    }

    /** The big figure's size: shrunk only when it is whole and does not fit at full size. */
    static int bigSp(String text, float roomDp, WidthAt at) {
        // A figure that is allowed to break keeps full size and wraps.
        if (!wholeFigure(text) || at.dp(BIG_SP) <= roomDp) return BIG_SP;
        return fittingSp(BIG_SP, BIG_MIN_SP, roomDp, at);
    }

    static float stoneHeightDp(float baseDp, int bigLines, float bigLineDp, int titleLines,
            float titleLineDp, boolean tick, boolean foot, float footDp) {
        // The title block is at least TICK_DP tall when a tick sits beside it. Each block adds its
        // gap only when it has lines.
        return baseDp + STONE_EDGES_DP
                + (bigLines > 0 ? bigLines * bigLineDp + BIG_GAP_DP : 0.0F)
                + (titleLines > 0 ? Math.max(tick ? TICK_DP : 0.0F, titleLines * titleLineDp) + TITLE_GAP_DP : 0.0F)
                + (foot ? footDp : 0.0F);
    }

    /** What fits under the figure: the foot goes first, then title lines, then big lines. */
    static Under under(float roomDp, float baseDp, int bigLines, float bigLineDp, int titleLines,
            float titleLineDp, boolean tick, boolean foot, float footDp) {
        // If everything is dropped and the stone still does not fit, the loop stops and returns
        // that all-zero result as it stands.
        while (stoneHeightDp(baseDp, bigLines, bigLineDp, titleLines, titleLineDp, tick, foot, footDp) > roomDp) {
            if (foot) {
                foot = false;
            } else if (titleLines > 1) {
                titleLines = 1;
            } else if (titleLines == 1) {
                titleLines = 0;
            } else if (bigLines > 1) {
                bigLines = 1;
            } else if (bigLines == 1) {
                bigLines = 0;
            } else {
                break;
            }
        }
        return new Under(bigLines, titleLines, foot);
    }

    static float stoneDp(boolean tall, int heightDp, float topDp, float lineDp) {
        if (tall) return TALL_STONES_DP;
        // The top takes at least SMALL_BRAE_DP. At height 250 with top and line of 30, this gives
        // 250 - 16 - 44 - 8 - 3 = 179.
        return heightDp - 16 - Math.max(topDp + lineDp, SMALL_BRAE_DP) - 8.0F - 3.0F;
    }

    static int bigLines(float roomDp, float glyphDp, float lineDp, float footDp) {
        // The glyph takes at least GLYPH_DP, and two lines need it plus the frame, both lines and
        // the foot; anything short of that gets one line.
        return Math.max(GLYPH_DP, glyphDp) + STONE_FRAME_DP + lineDp * 2.0F + footDp <= roomDp ? 2 : 1;
    }

    /** The count for the foot: open tasks beyond the shown ones, or the fit's own when rows fit. */
    static int footMore(TasksWidgetRules.Fit fit, List<TasksWidgetRules.Row> rows, int limit) {
        // When no rows fit, the count is taken from the whole list against limit.
        if (fit.rows.isEmpty()) {
            return TasksWidgetRules.openBeyond(rows, limit, 0);
        }
        return fit.more;
    }

    /** What Brae says at this moment, and in which pose; the count line when he has no line. */
    static Say braeSays(WidgetSummary.Summary summary, long now, int tasksLeft, int eventsToday) {
        String counts = countsLine(tasksLeft, eventsToday);
        // With no home, or Brae turned off, there is no pose and the counts line shows.
        if (summary.home == null || !summary.home.brae) {
            return new Say(null, counts, false);
        }
        WidgetSummary.Brae brae = summary.braeAt(now);
        // With Brae on but nothing for this moment, he takes the idle pose.
        if (brae == null) {
            return new Say("idle", counts, false);
        }
        // Lines are indexed by tasks left, and a count past the list falls back to the default
        // pose. A null line keeps its pose but shows the counts, and his is true only for Brae's
        // own line.
        if (tasksLeft >= 0 && tasksLeft < brae.lines.size()) {
            String line = brae.lines.get(tasksLeft);
            String pose = brae.poses.get(tasksLeft);
            if (line == null) return new Say(pose, counts, false);
            return new Say(pose, line, true);
        }
        return new Say(brae.pose, counts, false);
    }

    /** When Brae's current say runs out, or 0 when he has none. */
    static long braeChangesAt(WidgetSummary.Summary summary, long now) {
        WidgetSummary.Brae brae = summary.braeAt(now);
        // A 0 here means no change is due.
        if (brae == null) return 0L;
        return brae.until;
    }

    /** Calendar events on the given day that are all-day or have not started yet. */
    static int eventsLeft(List<WidgetSummary.Event> events, String day, long now) {
        int left = 0;
        for (WidgetSummary.Event event : events) {
            // Timed events count from their start inclusive, while nextEvent needs a start
            // strictly after now. event.day must not be null.
            if ("calendar".equals(event.origin) && event.day.equals(day)
                    && (event.allDay || event.startsAt >= now)) {
                left++;
            }
        }
        return left;
    }

    /** The first timed calendar event still ahead that is not struck. */
    static WidgetSummary.Event nextEvent(List<WidgetSummary.Event> events, long now) {
        // The first match in list order is returned, not necessarily the earliest start.
        for (WidgetSummary.Event event : events) {
            if ("calendar".equals(event.origin) && !event.allDay && event.startsAt > now && !event.struck()) {
                return event;
            }
        }
        return null;
    }

    static WidgetSummary.Routine nextRoutine(List<WidgetSummary.Routine> routines) {
        for (WidgetSummary.Routine routine : routines) {
            if (routine.open()) return routine;
        }
        return null;
    }

    static float labelRoomDp(float stoneWidthDp) {
        // At 150 dp wide this leaves 150 - 18 - 16 - 6 = 110 dp for the label.
        return stoneWidthDp - 2 * STONE_PADDING_DP - GLYPH_DP - LABEL_GAP_DP;
    }

    static int roomForRows(int heightDp) {
        // This is negative under 292 dp, with no clamp here.
        return heightDp - 292;
    }

    static float stoneWidthDp(int widthDp, int across) {
        // At 300 dp with three across, each stone gets (300 - 16 - 8 * 2) / 3 = 89.3 dp.
        return (widthDp - 16.0F - (across - 1) * GAP_DP) / across;
    }

    static float topLineWidthDp(int widthDp, boolean badge) {
        // A badge takes a further 50 dp.
        return widthDp - 20 - (badge ? 50 : 0) - 28;
    }

    enum Layout {
        SHORT,
        TALL
    }

    enum LabelFit {
        BESIDE,
        ALONE,
        TWO_LINES,
        SMALLER
    }

    /** Measures a string's width at an sp size. */
    interface WidthAt {
        float dp(int sp);
    }

    static final class Under {
        final int bigLines;
        final int titleLines;
        final boolean foot;

        Under(int bigLines, int titleLines, boolean foot) {
            this.bigLines = bigLines;
            this.titleLines = titleLines;
            this.foot = foot;
        }
    }

    static final class Say {
        final String pose;
        final String line;
        final boolean his;

        Say(String pose, String line, boolean his) {
            this.pose = pose;
            this.line = line;
            this.his = his;
        }
    }
}

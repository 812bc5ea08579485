package app.privimex.android.widget;

import java.util.Arrays;
import java.util.List;
import java.util.function.ToDoubleFunction;

/** Routines' words and measurements. */
final class RoutinesRules {

    private RoutinesRules() {}

    /**
     * The values allowed for the "show" option.
     */
    static final List<String> SHOWS = Arrays.asList("today", "progress");
    static final String SHOW_TODAY = "today";
    static final String SHOW_PROGRESS = "progress";
    static final String DEFAULT_COLOUR = "moss";

    // Header width taken up before the count gets any room.
    static final int HEADER_FIXED_DP = 120;
    // Width the run's name keeps at most before the count is fitted.
    static final int NAME_KEEPS_DP = 56;
    static final int COUNT_PADDING_DP = 8;

    // Rows are 52 dp, 60 where they carry a progress rail.
    static final int ROW_DP = 52;
    static final int ROW_RAIL_DP = 60;
    static final int RESUME_DP = 44;
    static final int RUN_BOX_DP = 92;

    static final String NAME = "Routines";
    static final String TODAY = "Today\u2019s routines";
    static final String IN_PROGRESS = "In progress only";

    static final String LOADING = "Loading\u2026";
    static final String NOTHING_TODAY = "Nothing scheduled today.";
    static final String NOTHING_STARTED =
            "Nothing part-finished. Start a routine and it appears here.";
    static final String CURRENT = "Current activity";
    static final String NEXT = "Next: ";
    static final String CHECKLIST =
            "Resume to choose the next activity from your checklist.";
    static final String RESUME = "Resume routine";
    static final String JOIN = " \u00b7 ";

    /** What fills the card when there's nothing to show. */
    static String emptyWords(boolean opened, boolean filtered) {
        // Until routines have come in once, the card says Loading whatever the filter.
        if (!opened) return LOADING;
        return filtered ? NOTHING_STARTED : NOTHING_TODAY;
    }

    static String activities(int count) {
        // For example, 1 gives "1 activity" and 0 gives "0 activities".
        return count + (count == 1 ? " activity" : " activities");
    }

    /**
     * For example, (3, 1, 5) gives "3/5 complete · 1 partial"; the partial part drops at 0.
     */
    static String complete(int done, int partial, int total) {
        return done + "/" + total + " complete"
                + (partial > 0 ? JOIN + partial + " partial" : "");
    }

    /** A row's quiet line: activities or progress, then length, then start time. */
    static String rowMeta(WidgetSummary.Routine routine, boolean twelveHour) {
        // Started routines show progress, others their activity count.
        StringBuilder out = new StringBuilder(routine.started()
                ? complete(routine.stepsDone, routine.stepsPartial, routine.activities)
                : activities(routine.activities));
        // A length of 0 or less and a negative start are treated as unknown and left out.
        if (routine.minutes > 0) {
            out.append(JOIN).append(routine.minutes).append('m');
        }
        if (routine.start >= 0) {
            out.append(JOIN).append(CalendarWidgetRules.clock(routine.start, twelveHour));
        }
        return out.toString();
    }

    /** Start time and length, or the activity count when neither is known. */
    static String cardMeta(WidgetSummary.Routine routine, boolean twelveHour) {
        StringBuilder out = new StringBuilder();
        if (routine.start >= 0) {
            out.append(CalendarWidgetRules.clock(routine.start, twelveHour));
        }
        if (routine.minutes > 0) {
            out.append(out.length() > 0 ? JOIN : "").append(routine.minutes).append('m');
        }
        return out.length() > 0 ? out.toString() : activities(routine.activities);
    }

    /** Longest of three shortenings that fits, or null when none do, the count
     * drops out then rather than squeezing the name. */
    static String runCount(int done, int partial, int total, int widthDp,
                           float nameDp, ToDoubleFunction<String> measured) {
        // For example, at 250 dp wide the room is 130; an 80 dp name keeps 56, so a count must
        // measure at most 130 - 8 - 56 = 66 dp. A name under 56 dp keeps only its own width.
        float room = widthDp - HEADER_FIXED_DP;
        float nameKeeps = Math.min(nameDp, NAME_KEEPS_DP);
        // Ordered longest first, so the first that fits is the longest that fits.
        String[] tries = {
            complete(done, partial, total),
            done + "/" + total + " complete",
            done + "/" + total,
        };
        for (String candidate : tries) {
            if (measured.applyAsDouble(candidate) + COUNT_PADDING_DP + nameKeeps <= room) {
                return candidate;
            }
        }
        return null;
    }

    static String currentLine(int index, int total) {
        return CURRENT + " \u00b7 " + index + " of " + total;
    }

    static String activityLine(String name, String detail) {
        // A null or empty detail leaves just the name.
        return detail == null || detail.isEmpty() ? name : name + JOIN + detail;
    }

    static String nextLine(String nextName) {
        // Null tells the caller to hide the next line.
        return nextName == null || nextName.isEmpty() ? null : NEXT + nextName;
    }

    static String playLabel(WidgetSummary.Routine routine) {
        return (routine.started() ? "Resume " : "Start ") + routine.name;
    }

    static String figure(List<WidgetSummary.Routine> all) {
        return MyDayRules.routinesDone(all);
    }

    static WidgetSummary.Routine cardRoutine(List<WidgetSummary.Routine> all) {
        // The next routine as MyDayRules picks it, else the first; null only on an empty list.
        WidgetSummary.Routine next = MyDayRules.nextRoutine(all);
        if (next != null) return next;
        return all.isEmpty() ? null : all.get(0);
    }

    /** Clamped to the bar's 0..10000 range. */
    static int railLevel(float fraction) {
        // For example, 0.5 gives 5000; below 0 gives 0 and above 1 gives 10000.
        return Math.round(Math.max(0f, Math.min(1f, fraction)) * 10000f);
    }

    /** Rows that fit. When that's fewer than all, the more line spends a row,
     * so what fits is measured again with that row already paid. */
    static int[] fit(int[] heightsDp, int roomDp) {
        // For example, heights {52, 60, 52} in 150 dp: 52 + 2 + 60 = 114 fits and the third would
        // reach 168, so 2 fit. That is fewer than all, so refit in 150 - 44 = 106: only the first
        // fits, giving {1, 2}.
        int shown = fitting(heightsDp, roomDp);
        if (shown < heightsDp.length) {
            shown = fitting(heightsDp, roomDp - RESUME_DP);
        }
        shown = Math.max(0, shown);
        return new int[] { shown, heightsDp.length - shown };
    }

    /** How many rows fit in order, with a gap between rows. */
    private static int fitting(int[] heightsDp, int roomDp) {
        int shown = 0;
        int used = 0;
        for (int height : heightsDp) {
            // The first row pays no gap.
            int cost = used + (shown == 0 ? 0 : PACKED_DP) + height;
            // Stops at the first row that doesn't fit, so a shorter later row is never shown out
            // of order.
            if (cost > roomDp) break;
            used = cost;
            shown++;
        }
        return shown;
    }

    /** Gap between rows. */
    private static final int PACKED_DP = 2;
}

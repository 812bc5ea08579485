package app.privimex.android.widget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The Matrix considered apart from Android.
 *
 * <p>The widget answers two questions of a task: <em>how important</em> and <em>how pressing</em>.
 * Snod's priority words answer the first; the date against today answers the second. Four
 * quadrants fall out, and that is the whole of a Matrix.
 */
final class MatrixRules {

    /** The four places a task can sit. The word is what is stored; the rest is how it reads. */
    enum Quadrant {

        /**
         * of() matches stored exactly and with case, so a saved word must equal it letter for
         * letter.
         */
        DO("do", "Do now", "rowan"),
        SCHEDULE("schedule", "Schedule", "loch"),
        DELEGATE("delegate", "Delegate", "gorse"),
        ELIMINATE("eliminate", "Eliminate", "slate");

        final String stored;
        final String title;
        final String colour;

        Quadrant(String stored, String title, String colour) {
            this.stored = stored;
            this.title = title;
            this.colour = colour;
        }

        /**
         * Null or an unknown word gives null, which quadrantOf reads as no stored quadrant.
         */
        static Quadrant of(String stored) {
            if (stored == null) return null;
            for (Quadrant q : values()) {
                if (q.stored.equals(stored)) return q;
            }
            return null;
        }
    }

    /** A task and the quadrant it sits in. */
    static final class Placed {
        final TasksWidgetRules.Row row;
        final Quadrant quadrant;

        Placed(TasksWidgetRules.Row row, Quadrant quadrant) {
            this.row = row;
            this.quadrant = quadrant;
        }
    }

    static final int HEADER_DP = 24;
    static final int ROW_DP = 40;
    static final int GAP_DP = 4;
    static final int ROW_GAP_DP = 2;

    /**
     * Where a priority word ranks. The smaller number is the more important; any word not listed
     * ranks between high and low.
     */
    static int order(String priority) {
        String word = TasksWidgetRules.priorityOf(priority);
        return switch (word) {
            case "expedited" -> 0;
            case "urgent" -> 1;
            case "high" -> 2;
            case "low" -> 4;
            case "stagnant" -> 5;
            default -> 3;
        };
    }

    /** Important rides on the priority word: at or above the threshold's rank. */
    static boolean important(String priority, String threshold) {
        // With threshold "high" (2), expedited, urgent and high count as important, while an
        // unlisted word (3) does not.
        return order(priority) <= order(threshold);
    }

    /**
     * Urgent is read off the due date against today. An expedited or urgent task is pressing
     * whatever the date says.
     *
     * @param days how many days ahead still count as pressing
     */
    static boolean urgent(
            String priority, String due, int days, String today) {
        String word = TasksWidgetRules.priorityOf(priority);
        if ("expedited".equals(word) || "urgent".equals(word)) return true;
        // Dates are read as yyyy-MM-dd from their first ten characters. Shorter strings are never
        // pressing, and a non-numeric field throws NumberFormatException.
        if (due == null || due.length() < 10 || today == null || today.length() < 10) return false;
        // An overdue date gives a negative gap and so is pressing. With days 3, a date three ahead
        // gives 3 <= 3 and is pressing, but four ahead is not.
        return serial(due) - serial(today) <= days;
    }

    /** A UTC calendar date as a running number of days, so two dates can be taken apart. */
    static long serial(String date) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() drops the time of day, so the result is midnight UTC and an exact multiple of a
        // day.
        c.clear();
        c.set(Integer.parseInt(date.substring(0, 4)),
                Integer.parseInt(date.substring(5, 7)) - 1,
                Integer.parseInt(date.substring(8, 10)), 0, 0, 0);
        return Math.floorDiv(c.getTimeInMillis(), 86400000L);
    }

    /**
     * A stored quadrant wins; otherwise the quadrant from the two reads: important and urgent is
     * Do, and so on round the four.
     */
    static Quadrant quadrantOf(String priority, String due, String storedQuadrant,
            String threshold, int urgentDays, String today) {
        Quadrant stored = Quadrant.of(storedQuadrant);
        // A stored quadrant overrides both priority and date.
        if (stored != null) return stored;
        boolean important = important(priority, threshold);
        boolean pressing = urgent(priority, due, urgentDays, today);
        if (important && pressing) return Quadrant.DO;
        if (important) return Quadrant.SCHEDULE;
        if (pressing) return Quadrant.DELEGATE;
        return Quadrant.ELIMINATE;
    }

    /** The rows gathered under their quadrant, in the order the quadrants read in. */
    static Map<Quadrant, List<TasksWidgetRules.Row>> group(
            List<Placed> placed) {
        Map<Quadrant, List<TasksWidgetRules.Row>> out =
                new EnumMap<>(Quadrant.class);
        // Every quadrant gets a list, even an empty one, so get() below never gives null. EnumMap
        // keeps declaration order, with Do first.
        for (Quadrant q : Quadrant.values()) out.put(q, new ArrayList<>());
        for (Placed p : placed) out.get(p.quadrant).add(p.row);
        return out;
    }

    /** How many rows a quadrant's cell can hold beside its header — 0 when not even one will. */
    static int rowsPerQuadrant(int cellHeightDp) {
        // Two rows of quadrants share the height with one gap between them. At 200 dp, (200 - 4) /
        // 2 - 24 = 74 is left, which holds 1 + 34 / 42 = 1 row. At 300 dp, 124 is left, which
        // holds 3.
        int left = (cellHeightDp - GAP_DP) / 2 - HEADER_DP;
        if (left < ROW_DP) return 0;
        return 1 + (left - ROW_DP) / (ROW_DP + ROW_GAP_DP);
    }
}

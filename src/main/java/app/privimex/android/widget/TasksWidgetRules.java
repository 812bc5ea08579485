package app.privimex.android.widget;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class TasksWidgetRules {

    enum Show { TODAY, WEEK, LIST, ALL }

    static final String NAME = "Tasks";
    static final String SHOW_TODAY = "today";
    static final String SHOW_WEEK = "week";
    /** Every task in a list you choose. */
    static final String SHOW_LIST = "list";
    /** Every open task there is. */
    static final String SHOW_ALL = "all";

    static final String VIEW_BOARD = "board";
    static final String VIEW_LIST = "list";
    static final String VIEW_MATRIX = "matrix";
    static final String VIEW_PROJECT = "project";

    static final String COLOUR_OF_LIST = "list";
    static final String DEFAULT_COLOUR = "heather";

    static final String LIST_GONE =
            "This list isn’t in Snod any more. Choose another in Snod’s settings.";
    static final String PROJECT_GONE =
            "This project is no longer available. Choose another in Snod’s settings.";
    static final String NO_PROJECT =
            "No project pinned. Choose one in Snod’s settings.";
    static final String INBOX = "Inbox";
    /** Colour used for the Inbox list. */
    static final String INBOX_COLOUR = "slate";

    static final int PADDING_DP = 8;
    static final int GAP_DP = 6;
    static final int ROW_GAP_DP = 2;
    static final int RAIL_DP = 4;
    static final int BAR_DP = 40;
    static final int ROW_DP = 40;
    /** A row run to two lines. */
    static final int ROW_TWO_DP = 56;
    static final int HEADER_DP = 36;
    static final int CORNER_DP = 44;
    /** Below this width a layout counts as narrow. */
    static final int NARROW_BELOW_DP = 220;
    /** From this height a layout counts as tall. */
    static final int TALL_FROM_DP = 300;

    static final String WAITING_WORD = "Waiting";
    static final String NOTES_WORD = "Notes";
    static final String NOTES_SPOKEN = "has notes";
    static final String ADD_STEP = "Add a step…";

    /** The parts a row may show. */
    static final String PART_PRIORITY = "priority";
    static final String PART_STATUS = "status";
    static final String PART_DUE = "due";
    static final String PART_LIST = "list";
    static final String PART_NOTES = "notes";
    static final String PART_EFFORT = "effort";
    static final String PART_TOPIC = "topic";
    static final String PART_AGE = "age";
    static final String PARTS_USUAL = "priority,due,list";
    static final List<String> PARTS = Arrays.asList(PART_PRIORITY, PART_STATUS, PART_DUE,
            PART_LIST, PART_NOTES, PART_EFFORT, PART_TOPIC, PART_AGE);
    /** The parts that go on a row's second line. */
    static final List<String> LINE_PARTS = Arrays.asList(PART_STATUS, PART_EFFORT,
            PART_TOPIC, PART_NOTES, PART_AGE);

    /** The known parts named in a comma-separated setting, in the order given. */
    static Set<String> partsOf(String value) {
        Set<String> parts = new LinkedHashSet<>();
        if (value != null) {
            for (String part : value.split(",")) {
                if (PARTS.contains(part.trim())) parts.add(part.trim());
            }
        }
        return parts;
    }

    static boolean wantsMeta(Set<String> parts) {
        for (String part : LINE_PARTS) if (parts.contains(part)) return true;
        return false;
    }

    private static final Map<String, String> TOPIC_LABELS = new HashMap<>();
    static {
        TOPIC_LABELS.put("work", "Work");
        TOPIC_LABELS.put("learning", "Learning");
        TOPIC_LABELS.put("personal", "Personal");
        TOPIC_LABELS.put("life_goal", "Life goal");
        TOPIC_LABELS.put("other", "Other");
    }

    static final String LOCK_HIDE = "hide";
    static final String LOCK_SHOW = "show";

    /**
     * Null and unknown values fall back to TODAY.
     */
    static Show showOf(String value) {
        if (SHOW_WEEK.equals(value)) return Show.WEEK;
        if (SHOW_LIST.equals(value)) return Show.LIST;
        if (SHOW_ALL.equals(value)) return Show.ALL;
        return Show.TODAY;
    }

    /**
     * Only "show" shows content on the lock screen. Null and anything else hide it.
     */
    static Lock lockOf(String value) {
        return LOCK_SHOW.equals(value) ? Lock.SHOW : Lock.HIDE;
    }

    enum Lock { HIDE, SHOW }

    /** Whether the content is hidden while the screen is locked. */
    static boolean hideContent(boolean locked, Lock lock) {
        return locked && lock != Lock.SHOW;
    }

    static String noSteps(boolean steps) {
        return steps ? "No steps yet." : "No sub-tasks yet.";
    }

    static String stepTitle(int slot, String title, boolean numbered) {
        // `slot` is zero-based, so slot 0 reads "1. ".
        return numbered ? (slot + 1) + ". " + title : title;
    }

    static String barWords(Show show, String listName) {
        if (show == Show.LIST) return "Add to " + title(show, listName) + "…";
        return "Add a task…";
    }

    /** What it says where there is nothing to show. */
    static String emptyMessage(Show show) {
        if (show == Show.TODAY) return "Nothing due today. Enjoy the quiet.";
        if (show == Show.WEEK) return "Nothing due in the next 7 days.";
        return "Nothing open here."; // a list, or everything
    }

    static String title(Show show, String listName) {
        if (show == Show.TODAY) return "Today";
        if (show == Show.WEEK) return "Next 7 days";
        if (show == Show.ALL) return NAME;
        return (listName == null || listName.isEmpty()) ? INBOX : listName;
    }

    /** The widget's colour: the chosen one, or the shown list's when set to follow the list. */
    static String colourOf(String choice, Show show, String listName, String listColour) {
        // Any choice other than "list" is returned as given, unchecked. Following the list applies
        // only in the LIST view, and the Inbox (no list name) has its own colour.
        if (!COLOUR_OF_LIST.equals(choice)) return choice;
        if (show != Show.LIST) return DEFAULT_COLOUR;
        if (listName == null || listName.isEmpty()) return INBOX_COLOUR;
        // A list colour that does not resolve to null falls back to the default.
        String coloured = WidgetColours.named(listColour);
        return coloured == null ? DEFAULT_COLOUR : coloured;
    }

    static String topicLabel(String topic) {
        String label = TOPIC_LABELS.get(topic);
        return label == null ? topic : label;
    }

    /** The due-date window in effect: fixed by the Today and Week views, chosen otherwise. */
    static String windowOf(Show show, String window) {
        if (show == Show.TODAY) return "today";
        if (show == Show.WEEK) return "week";
        return window == null ? "any" : window;
    }

    static String whenLabel(String window) {
        if ("today".equals(window)) return "Today";
        if ("week".equals(window)) return "Next 7 days";
        if ("undated".equals(window)) return "No date";
        if ("overdue".equals(window)) return "Late";
        return null;
    }

    /**
     * Worked example: LIST view of "Home", topic "work", window "overdue" gives "Home · Work ·
     * Late". The "any" window adds no label, so ALL with no topic reads "Tasks".
     */
    static String title(Show show, String listName, String topic, String window) {
        List<String> parts = new ArrayList<>();
        if (show == Show.LIST) {
            parts.add(listName == null || listName.isEmpty() ? INBOX : listName);
        }
        if (topic != null && !topic.isEmpty()) parts.add(topicLabel(topic));
        String when = whenLabel(windowOf(show, window));
        if (when != null) parts.add(when);
        if (parts.isEmpty()) return NAME;
        return String.join(" · ", parts);
    }

    static String emptyMessage(Show show, String window, boolean filtered) {
        // An active filter explains the empty view before any window does.
        if (filtered) return "No tasks match these filters.";
        String shown = windowOf(show, window);
        if ("today".equals(shown)) return "Nothing due today. Enjoy the quiet.";
        if ("week".equals(shown)) return "Nothing due in the next 7 days.";
        if ("undated".equals(shown)) return "Every task has a date.";
        if ("overdue".equals(shown)) return "Nothing late. Enjoy the quiet.";
        return "Nothing open here.";
    }

    private static final String[] WEEKDAYS =
            {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    private static final String[] MONTHS =
            {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
             "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    /** A date such as "Tue 15 Jul". */
    static String shortDate(Calendar day) {
        // DAY_OF_WEEK runs 1 (Sunday) to 7, hence the −1. MONTH is already zero-based.
        return WEEKDAYS[day.get(Calendar.DAY_OF_WEEK) - 1]
                + " " + day.get(Calendar.DAY_OF_MONTH)
                + " " + MONTHS[day.get(Calendar.MONTH)];
    }

    /** "4 of 4 done", or nothing when there are no tasks. */
    static String countLine(Counts counts) {
        int total = counts.open + counts.done;
        return total == 0 ? "" : counts.done + " of " + total + " done";
    }

    /** The rail's fill, in ten-thousandths of the tasks done. */
    static int railLevel(Counts counts) {
        int total = counts.open + counts.done;
        return total == 0 ? 0 : Math.round(10000f * counts.done / total);
    }

    /** Late count first, then done count. */
    static String figureMeta(Counts counts) {
        StringBuilder line = new StringBuilder();
        if (counts.overdue > 0) line.append(counts.overdue).append(" late");
        // Worked example: 2 late and 3 done gives "2 late · 3 done". With neither, the line is
        // empty.
        if (counts.done > 0) {
            if (line.length() > 0) line.append(" · ");
            line.append(counts.done).append(" done");
        }
        return line.toString();
    }

    static String doneToday(Counts counts) {
        return counts.done == 0 ? "" : counts.done + " done today";
    }

    /** The line that follows the rows when some would not fit. */
    static String moreLine(int more) {
        return "+" + more + " more";
    }

    /**
     * Rows scroll only when scrolling lists are available, in a tall layout, and the rows setting
     * is not "whole".
     */
    static boolean scrolls(String rows, boolean listAvailable, boolean tall) {
        return listAvailable && tall && !WidgetChoices.ROWS_WHOLE.equals(rows);
    }

    /** Open tasks beyond those the rows hold that are still open in Snod. */
    static int moreBeyond(List<Row> shown, int openBefore) {
        int kept = 0;
        for (Row row : shown) if (!row.doneInSnod) kept++;
        return Math.max(0, openBefore - kept);
    }

    /** The "+n more" line, the extra text, both joined, or null when there is neither. */
    static String cornerLine(int more, String note) {
        boolean hasMore = more > 0;
        boolean hasNote = note != null && !note.isEmpty();
        if (hasMore && hasNote) return moreLine(more) + " · " + note;
        if (hasMore) return moreLine(more);
        if (hasNote) return note;
        return null;
    }

    /** What a tap on the tick will do. */
    static String tickLabel(Row row) {
        return (row.done ? "Not done: " : "Done: ") + row.title;
    }

    /** A known priority as it is, anything else as medium. */
    static String priorityOf(String priority) {
        // Matching is exact and case-sensitive. Null and unknown values become "medium".
        switch ((priority == null) ? "" : priority) {
            case "expedited": return "expedited";
            case "urgent": return "urgent";
            case "high": return "high";
            case "low": return "low";
            case "stagnant": return "stagnant";
            default: return "medium";
        }
    }

    static String priorityColour(String priority) {
        switch (priorityOf(priority)) {
            case "urgent": return "rowan";
            case "high": return "gorse";
            case "expedited": return "thrift";
            case "low": case "stagnant": return "slate";
            default: return "loch"; // medium
        }
    }

    /** Whole days from 1970-01-01 for a `YYYY-MM-DD` date. */
    static long epochDay(String date) {
        int y = Integer.parseInt(date.substring(0, 4));
        int m = Integer.parseInt(date.substring(5, 7));
        int d = Integer.parseInt(date.substring(8, 10));
        // Days from a civil date in the proleptic Gregorian calendar, with
        // years counted from March so the leap day comes last.
        int year = (m <= 2) ? (y - 1) : y;
        int era = Math.floorDiv(year, 400);
        int yoe = year - era * 400;
        int doy = (153 * ((m > 2) ? (m - 3) : (m + 9)) + 2) / 5 + d - 1;
        int doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        return era * 146097L + doe - 719468L;
    }

    /** The due date relative to today, for the meta line. */
    static String dueLabel(String due, String today) {
        // Only `due` is checked for length. `today` must already be `YYYY-MM-DD`.
        if (due == null || due.length() < 10) return null;
        long days = epochDay(due) - epochDay(today);
        if (days < 0) return (-days) + "d late";
        if (days == 0) return "today";
        if (days == 1) return "tomorrow";
        // Worked example: due in 3 days shows "3d". Due in 8 or more shows day and month from the
        // string itself, with no weekday.
        if (days <= 7) return days + "d";
        return Integer.parseInt(due.substring(8, 10)) + " " + MONTHS[Integer.parseInt(due.substring(5, 7)) - 1];
    }

    /** The same facts as {@link #dueLabel}, spoken. */
    static String dueSpoken(String due, String today) {
        if (due == null || due.length() < 10) return null;
        long days = epochDay(due) - epochDay(today);
        // One day late is singular, as in "1 day late". More days are plural.
        if (days < 0) return (-days) + (days == -1 ? " day late" : " days late");
        if (days == 0) return "due today";
        if (days == 1) return "due tomorrow";
        if (days <= 7) return "due in " + days + " days";
        // Beyond a week the spoken form reuses the on-screen day and month.
        return "due " + dueLabel(due, today);
    }

    static final Map<String, String> EFFORT_SPOKEN = new HashMap<>();
    static {
        EFFORT_SPOKEN.put("quick", "Quick");
        EFFORT_SPOKEN.put("medium", "Medium");
        EFFORT_SPOKEN.put("deep", "Deep work");
        EFFORT_SPOKEN.put("long_term", "Long-term");
    }

    static final Map<String, String> STATUS_WORDS = new HashMap<>();
    static {
        STATUS_WORDS.put("in_progress", "In progress");
        STATUS_WORDS.put("waiting", "Pending");
    }
    static final Map<String, String> EFFORT_WORDS = new HashMap<>();
    static {
        EFFORT_WORDS.put("quick", "Quick");
        EFFORT_WORDS.put("medium", "Med");
        EFFORT_WORDS.put("deep", "Deep");
        EFFORT_WORDS.put("long_term", "Long");
    }

    /** "Work · 5d · Quick": the chosen parts that have something to show, or null. */
    static String metaLine(Meta meta, Set<String> parts,
                           boolean showEffort, boolean showTopic, boolean showAge, String today) {
        return metaLine(meta, parts, showEffort, showTopic, showAge, today, false);
    }

    /** As above; when {@code sent}, a waiting task reads "Waiting" rather than "Pending". */
    static String metaLine(Meta meta, Set<String> parts,
                           boolean showEffort, boolean showTopic, boolean showAge,
                           String today, boolean sent) {
        List<String> said = partsSaid(meta, parts, showEffort, showTopic, showAge, today, false, sent);
        return said.isEmpty() ? null : String.join(" · ", said);
    }

    /** The same facts as {@link #metaLine}, spoken. */
    static String spokenLine(Meta meta, Set<String> parts,
                             boolean showEffort, boolean showTopic, boolean showAge, String today) {
        return spokenLine(meta, parts, showEffort, showTopic, showAge, today, false);
    }

    static String spokenLine(Meta meta, Set<String> parts,
                             boolean showEffort, boolean showTopic, boolean showAge,
                             String today, boolean sent) {
        List<String> said = partsSaid(meta, parts, showEffort, showTopic, showAge, today, true, sent);
        return said.isEmpty() ? null : String.join(", ", said);
    }

    /** The words for each chosen part, in the order status, effort, topic, notes, age. */
    private static List<String> partsSaid(Meta meta, Set<String> parts,
                                          boolean showEffort, boolean showTopic,
                                          boolean showAge, String today, boolean spoken,
                                          boolean sent) {
        List<String> said = new ArrayList<>();
        if (meta == null) return said;
        // Only work states with a word are shown. Any other state adds nothing.
        if (parts.contains(PART_STATUS) && meta.workState != null
                && STATUS_WORDS.containsKey(meta.workState)) {
            said.add(sent && "waiting".equals(meta.workState)
                    ? WAITING_WORD : STATUS_WORDS.get(meta.workState));
        }
        // The key is checked in EFFORT_WORDS, and EFFORT_SPOKEN holds the same keys, so the spoken
        // lookup is never null.
        if (parts.contains(PART_EFFORT) && showEffort
                && meta.effort != null && EFFORT_WORDS.containsKey(meta.effort)) {
            said.add(spoken ? EFFORT_SPOKEN.get(meta.effort) : EFFORT_WORDS.get(meta.effort));
        }
        if (parts.contains(PART_TOPIC) && showTopic
                && meta.topic != null && !meta.topic.isEmpty()) {
            // "Work +2" on screen; spoken, the count is spelt out.
            String extra = meta.moreTopics > 0
                    ? (spoken ? " plus " + meta.moreTopics
                        + (meta.moreTopics == 1 ? " topic" : " topics")
                      : " +" + meta.moreTopics) : "";
            said.add(topicLabel(meta.topic) + extra);
        }
        if (parts.contains(PART_NOTES) && meta.notes) {
            said.add(spoken ? NOTES_SPOKEN : NOTES_WORD);
        }
        if (parts.contains(PART_AGE) && showAge
                && meta.createdDay != null && meta.createdDay.length() >= 10
                && today != null) {
            // Clamped at zero, so a created day after today reads as "0d" or "added today".
            // `today` must be a full `YYYY-MM-DD` as well.
            long days = Math.max(0, epochDay(today) - epochDay(meta.createdDay));
            // Days since the task was added.
            said.add(spoken
                    ? (days == 0 ? "added today" : days + (days == 1 ? " day old" : " days old"))
                    : days + "d");
        }
        return said;
    }

    /** Rows for the given tasks, in order, with any pending tick applied. */
    static List<Row> rows(List<Task> open, List<Task> done, String today, Waiting waiting) {
        List<Row> rows = new ArrayList<>();
        for (Task task : open) rows.add(rowOf(task, today, waiting));
        for (Task task : done) rows.add(rowOf(task, today, waiting));
        return rows;
    }

    interface Waiting {
        /** The done state a tick is waiting to apply to a task, or null when there is none. */
        Boolean waitingFor(String taskId);
    }

    private static Row rowOf(Task task, String today, Waiting waiting) {
        // A pending tick wins over Snod's state for `done`. `doneInSnod` keeps Snod's value so
        // counts can be corrected later.
        Boolean override = waiting.waitingFor(task.id);
        boolean done = (override == null) ? task.done : override;
        // Due dates are compared as text, which orders correctly only because both sides are
        // zero-padded `YYYY-MM-DD`. A task due today is not late, and a task with no due date
        // never is.
        boolean late = task.due != null && task.due.compareTo(today) < 0;
        return new Row(task.id, task.title, done, task.done, late,
                task.due, priorityOf(task.priority), task.listColour);
    }

    /**
     * Done rows, including ones ticked here but not yet in Snod, do not count.
     */
    static boolean anyExpedited(List<Row> rows) {
        for (Row row : rows) if (row.expedited()) return true;
        return false;
    }

    /** The counts corrected for ticks Snod has not applied yet: a row ticked
     *  here moves from open to done, one unticked here moves back. Floors at zero. */
    static Counts counts(List<Row> rows, int openBefore, int overdueBefore, int doneBefore) {
        int ticked = 0, unticked = 0, tickedLate = 0, untickedLate = 0;
        for (Row row : rows) {
            // Only rows whose shown state differs from Snod's move a count. Rows where both agree
            // are already reflected in the "before" figures.
            if (row.done && !row.doneInSnod) { ticked++; if (row.late) tickedLate++; }
            else if (!row.done && row.doneInSnod) { unticked++; if (row.late) untickedLate++; }
        }
        return new Counts(Math.max(0, openBefore - ticked + unticked),
                Math.max(0, overdueBefore - tickedLate + untickedLate),
                Math.max(0, doneBefore + ticked - unticked));
    }

    static final class Counts {
        final int open;
        final int overdue;
        final int done;
        Counts(int open, int overdue, int done) {
            this.open = open; this.overdue = overdue; this.done = done;
        }
    }

    static final class Row {
        final String id;
        final String title;
        final boolean done;
        final boolean doneInSnod;
        final boolean late;
        final String due;
        final String priority;
        final String listColour;

        /**
         * Rows built this way have no due date or list colour and a medium priority.
         */
        Row(String id, String title, boolean done, boolean doneInSnod, boolean late) {
            this(id, title, done, doneInSnod, late, null, "medium", null);
        }

        Row(String id, String title, boolean done, boolean doneInSnod, boolean late, String due,
                String priority, String listColour) {
            this.id = id;
            this.title = title;
            this.done = done;
            this.doneInSnod = doneInSnod;
            this.late = late;
            this.due = due;
            this.priority = priority;
            this.listColour = listColour;
        }

        /**
         * A row ticked done stops counting as overdue even before Snod applies the tick.
         */
        boolean overdue() {
            return !done && late;
        }

        boolean expedited() {
            return !done && "expedited".equals(priority);
        }
    }

    static final class Meta {
        final String workState;
        final String effort;
        final String topic;
        final int moreTopics;
        final boolean notes;
        final String createdDay;

        Meta(String workState, String effort, String topic, int moreTopics, boolean notes, String createdDay) {
            this.workState = workState;
            this.effort = effort;
            this.topic = topic;
            this.moreTopics = moreTopics;
            this.notes = notes;
            this.createdDay = createdDay;
        }
    }

    static final class Task {
        final String id;
        final String title;
        final String due;
        final boolean done;
        final String priority;
        final String listColour;
        final String eisenhower;

        Task(String id, String title, String due, boolean done) {
            this(id, title, due, done, null, null);
        }

        Task(String id, String title, String due, boolean done, String priority, String listColour) {
            this(id, title, due, done, priority, listColour, null);
        }

        Task(String id, String title, String due, boolean done, String priority, String listColour,
                String eisenhower) {
            this.id = id;
            this.title = title;
            this.due = due;
            this.done = done;
            this.priority = priority;
            this.listColour = listColour;
            this.eisenhower = eisenhower;
        }
    }

    enum Layout { CARD, NARROW, MEDIUM, LARGE }

    /** The layout for a widget's size: narrow below one width, tall from one height. */
    static Layout layoutOf(int minWidthDp, int minHeightDp) {
        // The bounds differ: width 220 is already not narrow, and height 300 already counts as
        // tall.
        if (minWidthDp < NARROW_BELOW_DP)
            return minHeightDp >= TALL_FROM_DP ? Layout.NARROW : Layout.CARD;
        return minHeightDp >= TALL_FROM_DP ? Layout.LARGE : Layout.MEDIUM;
    }

    static final class Fit {
        final List<Row> rows;
        final List<Boolean> twoLines;
        final int more;
        Fit(List<Row> rows, List<Boolean> twoLines, int more) {
            this.rows = rows;
            this.twoLines = twoLines;
            this.more = more;
        }
    }

    /** How many rows, from the first, fit in {@code totalDp}, gaps included. */
    private static int fitting(List<Integer> heights, int totalDp) {
        int spent = 0, kept = 0;
        // The first row has no gap before it. Fitting stops at the first row that overflows, even
        // if a shorter row after it would fit.
        for (int height : heights) {
            spent += (kept == 0 ? 0 : ROW_GAP_DP) + height;
            if (spent > totalDp) break;
            kept++;
        }
        return kept;
    }

    /** How many rows fit, with each row one or two lines tall. */
    static Fit fit(List<Row> rows, List<Boolean> twoLines,
            int openTotal, int capacityDp, boolean withCorner) {
        List<Integer> heights = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++)
            heights.add(twoLines.get(i) ? ROW_TWO_DP : ROW_DP);
        return fit(rows, twoLines, heights, openTotal, capacityDp, withCorner);
    }

    /** How many rows of the given heights fit. Room for the corner line is kept
     *  always when {@code withCorner}, otherwise only once some rows are left out. */
    static Fit fit(List<Row> rows, List<Boolean> twoLines, List<Integer> heights,
            int openTotal, int capacityDp, boolean withCorner) {
        // Open tasks not loaded as rows are the open total minus the rows still open in Snod. Open
        // rows past the cut are counted by their shown state, so pending ticks count too.
        int kept = 0;
        for (Row row : rows) if (!row.doneInSnod) kept++;
        int beyond = Math.max(0, openTotal - kept);
        int belowCornerDp = capacityDp - CORNER_DP;

        // Worked example with rows 40 tall, a 2 gap and a capacity of 200: 40, 82, 124 and 166
        // fit, and 208 does not, so four rows fit. If any are left out, the refit below uses 156
        // and keeps three.
        int fits = fitting(heights, withCorner ? belowCornerDp : capacityDp);
        int more = openAfter(rows, fits) + beyond;

        // Room for the corner line is taken only when something is hidden. Refitting can hide a
        // further row, so `more` is counted again from the new cut.
        if (more > 0 && !withCorner) {
            fits = fitting(heights, belowCornerDp);
            more = beyond + openAfter(rows, fits);
        }
        // With no row fitting, the count is kept only if the corner line itself has room.
        // Otherwise it is 0, so nothing shows.
        if (fits <= 0) {
            return new Fit(new ArrayList<>(), new ArrayList<>(),
                    capacityDp >= CORNER_DP ? beyond + openAfter(rows, 0) : 0);
        }
        return new Fit(new ArrayList<>(rows.subList(0, fits)),
                new ArrayList<>(twoLines.subList(0, fits)), more);
    }

    /** Open tasks beyond the rows, plus open rows from {@code kept} on. */
    static int openBeyond(List<Row> rows, int openTotal, int kept) {
        int openInSnod = 0;
        for (Row row : rows) if (!row.doneInSnod) openInSnod++;
        return Math.max(0, openTotal - openInSnod) + openAfter(rows, kept);
    }

    private static int openAfter(List<Row> rows, int from) {
        int open = 0;
        for (int i = Math.max(0, from); i < rows.size(); i++)
            if (!rows.get(i).done) open++;
        return open;
    }

    /** Height left for rows once the header and padding, and the bar when shown, are taken. */
    static int roomForRows(int heightDp, boolean largerHeader, boolean withBar) {
        // Never below zero, even for a widget shorter than its header and bar.
        int roomDp = largerHeader ? heightDp - 68 : heightDp - 58;
        return Math.max(0, withBar ? roomDp - 42 : roomDp);
    }

    /** The day as `YYYY-MM-DD`. */
    static String isoDay(Calendar day) {
        // MONTH is zero-based, hence the +1. Locale.ROOT keeps the digits ASCII so the text
        // compares correctly against due dates.
        return String.format(Locale.ROOT, "%04d-%02d-%02d",
                day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
    }

    static Calendar plusDays(Calendar day, int days) {
        Calendar next = (Calendar) day.clone();
        next.add(Calendar.DAY_OF_MONTH, days);
        return next;
    }

    /** Midnight on {@code day}'s own date, written as a UTC timestamp. */
    static String startOfDayStamp(Calendar day) {
        Calendar floor = (Calendar) day.clone();
        floor.set(Calendar.HOUR_OF_DAY, 0);
        floor.set(Calendar.MINUTE, 0);
        floor.set(Calendar.SECOND, 0);
        floor.set(Calendar.MILLISECOND, 0);
        SimpleDateFormat fmt =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(floor.getTime());
    }

    /** The instant the next day begins, in {@code after}'s own calendar. */
    static long nextMidnight(Calendar after) {
        // Adding to DAY_OF_MONTH rolls over month and year ends. The clone leaves `after`
        // untouched.
        Calendar midnight = plusDays(after, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight.getTimeInMillis();
    }

    /** A calendar in {@code timeZone} set to {@code instant}. */
    static Calendar today(long instant, TimeZone timeZone) {
        Calendar today = Calendar.getInstance(timeZone, Locale.ROOT);
        today.setTime(new Date(instant));
        return today;
    }

}

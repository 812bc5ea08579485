package app.privimex.android.widget;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Pure logic for the board widget, kept free of {@code android.*} so JUnit can
 * exercise it directly on the JVM.
 *
 * <p>Holds the column rules, the grouping keys, card membership and the sizing
 * arithmetic: everything that decides what the board shows.
 */
final class BoardRules {
    /** The grouping keys a board can be arranged by. */
    static final String PRIORITY = "priority";
    static final String STATUS = "status";
    static final String TOPIC = "topic";
    static final String LIST = "list";

    /** Every valid grouping, status first. */
    static final List<String> GROUPS = Arrays.asList(STATUS, PRIORITY, TOPIC, LIST);

    /** The accent the Waiting column takes when waiting is asked to stand out. */
    static final String WAITING_BRACKEN = "bracken";

    /** Built-in topics, shown when there are no topic rows so the board is never empty. */
    static final List<String> BUILT_IN = Arrays.asList(
            "work", "learning", "personal", "life_goal", "other");

    static final int PAGER_BUTTON_DP = 48;

    static final int PAGER_DP = 44;

    // ---- columns ------------------------------------------------------------

    /** One column: the key a card is filed under, what that key reads as, and its colour. */
    static final class Column {
        final String key;
        final String label;
        final String colour;
        Column(String key, String label, String colour) {
            this.key = key;
            this.label = label;
            this.colour = colour;
        }
    }

    /** One live topic, as the board reads it. {@code accent} is null while it's auto. */
    static final class TopicRow {
        final String name;
        final String accent;
        final int position;
        TopicRow(String name, String accent, int position) {
            this.name = name;
            this.accent = accent;
            this.position = position;
        }
    }

    /** One live list, as the board reads it. */
    static final class ListRow {
        final String id;
        final String name;
        final String accent;
        ListRow(String id, String name, String accent) {
            this.id = id;
            this.name = name;
            this.accent = accent;
        }
    }

    private static final Map<String, String> BUILT_IN_LABEL = new HashMap<>();
    private static final Map<String, String> BUILT_IN_ACCENT = new HashMap<>();
    static {
        for (String[] t : new String[][] {
                {"work", "Work", "loch"}, {"learning", "Learning", "gorse"},
                {"personal", "Personal", "heather"}, {"life_goal", "Life goal", "moss"},
                {"other", "Other", "slate"}}) {
            BUILT_IN_LABEL.put(t[0], t[1]);
            BUILT_IN_ACCENT.put(t[0], t[2]);
        }
    }

    /** The colours a topic is given when nobody picks one. */
    private static final String[] AUTO_PALETTE = {"heather", "loch", "moss", "gorse", "rowan",
            "haar", "thrift", "lichen", "bracken", "firth", "peat"};

    private static final String[][] STATUS_COLUMNS = {
            {"none", "To do", "slate"}, {"in_progress", "In progress", "heather"},
            {"waiting", "Waiting", "haar"}, {"done", "Done", "moss"}};

    /** Severity order, most to least. */
    private static final String[][] PRIORITY_COLUMNS = {
            {"expedited", "Expedited", "thrift"}, {"urgent", "Urgent", "rowan"},
            {"high", "High", "gorse"}, {"medium", "Medium", "loch"},
            {"low", "Low", "slate"}, {"stagnant", "Stagnant", "slate"}};

    private BoardRules() {}

    /** A built-in topic's label, else the key as it is. */
    static String topicLabel(String key) {
        String label = BUILT_IN_LABEL.get(key);
        return label != null ? label : key;
    }

    /**
     * The colour a topic gets when nobody picks one.
     *
     * <p>A 32-bit FNV-1a hash over the code points of the trimmed name, lowercased with
     * {@code Locale.ROOT}, picks a colour from the auto palette.
     */
    static String suggestTopicAccent(String name) {
        // Trimming and lowercasing with Locale.ROOT first means " Work " and "work" always get the
        // same colour, whatever the device locale.
        String s = name.trim().toLowerCase(Locale.ROOT);
        long hash = 0x811c9dc5L;
        // Steps by code point, so a character outside the BMP is hashed once as a whole rather
        // than as two surrogate halves.
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            // The mask keeps the hash in 32 bits, so the next multiply stays below 2^56 and never
            // overflows the long. The hash also stays non-negative, so the modulo below is always
            // a valid index.
            hash = (hash ^ cp) * 0x01000193L & 0xffffffffL;
            i += Character.charCount(cp);
        }
        return AUTO_PALETTE[(int) (hash % AUTO_PALETTE.length)];
    }

    /** A topic as a column — its stored accent, else its built-in colour, else a suggested one. */
    private static Column topicColumn(String name, String accent) {
        // A null from named falls through to the built-in colour, then to the suggested one.
        String colour = WidgetColours.named(accent);
        if (colour == null) colour = BUILT_IN_ACCENT.containsKey(name)
                ? BUILT_IN_ACCENT.get(name) : suggestTopicAccent(name);
        return new Column(name, topicLabel(name), colour);
    }

    /**
     * The topic columns: every topic row by position (ties by name), the built-ins when
     * there are no rows, then any topic in use that has no row, sorted by label.
     */
    static List<Column> topics(List<TopicRow> rows, List<String> topicsInUse) {
        // Sorts a copy, so the caller's list keeps its order.
        List<TopicRow> byPosition = new ArrayList<>(rows);
        byPosition.sort((a, b) -> a.position != b.position
                ? Integer.compare(a.position, b.position) : compareText(a.name, b.name));
        List<Column> cols = new ArrayList<>();
        // Tracks the keys already given a column. A second row with the same name is dropped, so
        // the one with the lower position wins.
        Set<String> shown = new LinkedHashSet<>();
        // No rows at all: the built-ins fill in so the board does not render empty.
        if (byPosition.isEmpty()) {
            for (String t : BUILT_IN) {
                cols.add(topicColumn(t, null));
                shown.add(t);
            }
        }
        for (TopicRow row : byPosition) {
            if (shown.add(row.name)) cols.add(topicColumn(row.name, row.accent));
        }
        // Topics used on tasks but without a row of their own.
        List<String> unknown = new ArrayList<>();
        // The LinkedHashSet drops repeated topics. Null and blank topics get no column. The match
        // against shown is exact, with no trimming.
        for (String w : new LinkedHashSet<>(topicsInUse)) {
            if (w != null && !w.trim().isEmpty() && !shown.contains(w)) unknown.add(w);
        }
        // Sorts by label rather than key, so a built-in key sorts by its display label.
        unknown.sort((a, b) -> compareText(topicLabel(a), topicLabel(b)));
        for (String w : unknown) cols.add(topicColumn(w, null));
        return cols;
    }

    /** Compares two texts with an English {@link Collator} at tertiary strength. */
    static int compareText(String a, String b) {
        // A fresh collator on every call. Tertiary strength means case and accent differences
        // still order two names.
        Collator c = Collator.getInstance(Locale.ENGLISH);
        c.setStrength(Collator.TERTIARY);
        return c.compare(a, b);
    }

    /**
     * The columns for a grouping: priorities and statuses as defined, the given topic
     * columns, or Inbox followed by the lists.
     *
     * @param lists the live lists; only read for the list grouping
     * @param hiddenListIds the list columns to leave out
     */
    static List<Column> columns(String group, List<Column> topics, List<ListRow> lists,
            Set<String> hiddenListIds) {
        return columns(group, topics, lists, hiddenListIds, false);
    }

    /**
     * waitingCounts only affects the status grouping; every other grouping ignores it.
     */
    static List<Column> columns(String group, List<Column> topics, List<ListRow> lists,
            Set<String> hiddenListIds, boolean waitingCounts) {
        List<Column> cols = new ArrayList<>();
        switch (group) {
            case LIST:
                // Inbox comes first and is removed like any list column when "inbox" is among the
                // hidden ids.
                cols.add(new Column("inbox", "Inbox", "slate"));
                for (ListRow r : lists) {
                    String colour = WidgetColours.named(r.accent);
                    // A list whose accent names no known colour falls back to slate.
                    cols.add(new Column(r.id, r.name, colour == null ? "slate" : colour));
                }
                if (hiddenListIds != null && !hiddenListIds.isEmpty())
                    cols.removeIf(c -> hiddenListIds.contains(c.key));
                break;
            case TOPIC:
                cols.addAll(topics);
                break;
            case PRIORITY:
                for (String[] p : PRIORITY_COLUMNS) cols.add(new Column(p[0], p[1], p[2]));
                break;
            case STATUS:
            // Any unrecognised group, including one groupOf never produced, gets the status
            // columns.
            default:
                for (String[] s : STATUS_COLUMNS) {
                    // Only the waiting column borrows bracken, and only when asked to.
                    cols.add(new Column(s[0], s[1],
                            waitingCounts && "waiting".equals(s[0]) ? WAITING_BRACKEN : s[2]));
                }
                break;
        }
        return cols;
    }

    // ---- card face and column membership -----------------------------------

    /** The work state a card counts as: in progress or waiting, anything else is none. */
    static String workStateOf(String work) {
        // Null and every other value count as none, matching the "none" To do column.
        return "in_progress".equals(work) || "waiting".equals(work)
                ? work : "none";
    }

    /**
     * The column a card sits in — the key {@link #columns} matched it against.
     */
    static String columnOf(String status, String work, String priority, String topic,
            String listId, String group) {
        switch (group) {
            case PRIORITY:
                return TasksWidgetRules.priorityOf(priority);
            case TOPIC:
                // The topic is returned as stored. topics() gives no column to a null or blank
                // one, so such a card matches none.
                return topic;
            case LIST:
                // A card with no list sits in Inbox, the key columns() gives that column.
                return listId == null ? "inbox" : listId;
            case STATUS:
            default:
                // Done wins over the work state, so a done card that is still marked in progress
                // shows under Done.
                return "done".equals(status) ? "done" : workStateOf(work);
        }
    }

    /**
     * Whether a card belongs on the board: archived never, open always, done only on
     * the status grouping while it was completed fewer than {@code seeDoneForDays} days ago.
     */
    static boolean isCard(String status, String completedOn, String group, int seeDoneForDays,
            String today) {
        // Archived is checked first, so an archived card never shows, even on the status grouping.
        if ("archived".equals(status)) return false;
        if (!"done".equals(status)) return true;
        // With seeDoneForDays 1, only a serial difference of 0 passes. A completion serial later
        // than today's gives a negative difference and also passes.
        return STATUS.equals(group) && seeDoneForDays > 0 && completedOn != null
                && MatrixRules.serial(today) - MatrixRules.serial(completedOn) < seeDoneForDays;
    }

    /**
     * The grouping to use: the widget's own if valid, else the live one, else status;
     * topic falls back to status when topics are off.
     */
    static String groupOf(String own, String live, boolean topicsOn) {
        // A null or unknown widget grouping falls through to the live one, then to status.
        String g = GROUPS.contains(own) ? own : GROUPS.contains(live) ? live : STATUS;
        return TOPIC.equals(g) && !topicsOn ? STATUS : g;
    }

    // ---- sizing -------------------------------------------------------------

    static final int GAP_DP = 4;
    static final int MIN_COLUMN_DP = 140;

    /** How many columns of at least {@link #MIN_COLUMN_DP} fit in a width, never fewer than one. */
    static int columnsThatFit(int widthDp) {
        // n columns need n*140 + (n-1)*4 dp, hence the extra gap in the numerator. A 432dp width
        // gives 436/144 = 3 columns, which take 428dp.
        return Math.max(1, (widthDp + GAP_DP) / (MIN_COLUMN_DP + GAP_DP));
    }

    /**
     * The first column a given page shows, clamped so a page past the end settles on
     * the last full page.
     */
    static int firstColumn(int page, int perPage, int count) {
        // With 10 columns, 3 per page and page 5, this gives min(7, 15) = 7, so the page shows
        // columns 7 to 9. When there are fewer columns than a page holds, this always gives 0.
        return Math.max(0, Math.min(Math.max(0, count - perPage), page * perPage));
    }
}

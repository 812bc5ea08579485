package app.privimex.android.widget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Which tasks the task widget shows, and in what order — as data, so the
 * answer is a test rather than a screenshot.
 *
 * <p>Each choice arrives as a code and is ruled on here. A code this build
 * does not know lands on its default.</p>
 */
final class TaskPickRules {

    static final String WHEN_ANY = "any";

    static final String WHEN_TODAY = "today";

    static final String WHEN_WEEK = "week";

    static final String WHEN_OVERDUE = "overdue";

    static final String WHEN_UNDATED = "undated";

    /**
     * Highest first. A priority not in this list is read as "medium".
     */
    static final List<String> PRIORITIES =
            Arrays.asList("expedited", "urgent", "high", "medium", "low", "stagnant");

    /** Shortest first; an unknown effort ranks after all of these. */
    static final List<String> EFFORTS =
            Arrays.asList("quick", "medium", "deep", "long_term");

    static final List<String> SORTS =
            Arrays.asList("oldest", "aged", "due", "newest");

    /** The orders that can break ties under the sort. */
    static final List<String> THENS =
            Arrays.asList("oldest", "newest", "due", "effort");

    static final List<String> WHENS = Arrays.asList(WHEN_ANY, WHEN_TODAY, WHEN_WEEK, WHEN_OVERDUE, WHEN_UNDATED);

    static final String INBOX = "inbox";

    private TaskPickRules() {
    }

    /** What one task is: the fields the rules read. */
    static class Task {
        final String id;

        final String priority;

        final String workState;

        final String effort;

        final String category;      // Read only as the topic of a task with no topics.

        final List<String> topics;

        final String createdAt;     // Compared as text.

        final String due;           // Compared as text, or null.

        Task(String id, String priority, String createdAt, String due, String workState,
             String effort, String category, List<String> topics) {
            this.id = id;
            this.priority = priority;
            // A missing creation time becomes empty, so the text comparison never meets null and
            // it sorts before any stamp.
            this.createdAt = createdAt == null ? "" : createdAt;
            this.due = due;
            this.workState = workState;
            this.effort = effort;
            // Empty when missing, so topicsOf always has something to add.
            this.category = category == null ? "" : category;
            this.topics = topics;
        }
    }

    /**
     * The topic and the narrowing the widget applies, and which of them it
     * shows at all.
     */
    static final class Filter {
        final String topic;

        final Set<String> priorities;    // Empty is every tier standing open.

        final boolean quickWins;

        final boolean showTopics;

        final boolean showEffort;

        Filter(String topic, Set<String> priorities, boolean quickWins, boolean showTopics, boolean showEffort) {
            // Blank topics become null, so a blank never pins.
            this.topic = topic == null || topic.trim().isEmpty() ? null : topic;
            this.priorities = priorities == null ? Collections.emptySet() : priorities;
            this.quickWins = quickWins;
            this.showTopics = showTopics;
            this.showEffort = showEffort;
        }

        /** The same filter with no narrowing but the topic. */
        Filter topicOnly() {
            return new Filter(topic, Collections.emptySet(), false, showTopics, showEffort);
        }

        /** The topic it pins to, or null when topics aren't shown. */
        String pinnedTopic() {
            return showTopics ? topic : null;
        }

        /** Whether priorities or quick wins narrow the list. */
        boolean tiersOrQuickWins() {
            // Quick wins only count while effort is shown.
            return !priorities.isEmpty() || quickWins && showEffort;
        }

        /** Whether this narrows anything at all. */
        boolean narrows() {
            // A topic only counts while topics are shown.
            return showTopics && topic != null || !priorities.isEmpty() || quickWins && showEffort;
        }
    }

    /** The task's priority, or "medium" when it is missing or unknown. */
    static String priorityOf(Task task) {
        return task.priority != null && PRIORITIES.contains(task.priority) ? task.priority : "medium";
    }

    /**
     * Every topic a task answers to.
     *
     * <p>A task with none stands in one: its category.</p>
     */
    static List<String> topicsOf(Task task) {
        List<String> out = new ArrayList<>();
        if (task.topics != null) {
            for (String topic : task.topics) {
                if (topic != null && !topic.isEmpty()) out.add(topic);
            }
        }
        if (out.isEmpty()) out.add(task.category);
        return out;
    }

    /**
     * Does one task survive the pinned topic and the narrowing under it — the
     * rule {@link #pick} drops the rest by.
     */
    static boolean keeps(Task task, Filter filter) {
        String topic = filter.showTopics ? filter.topic : null;
        // A task answers to its category only when it has no usable topic.
        if (topic != null && !topicsOf(task).contains(topic)) return false;
        if (!filter.priorities.isEmpty() && !filter.priorities.contains(priorityOf(task))) {
            return false;
        }
        // Kept unless quick wins applies, which needs both quickWins and showEffort; then only
        // "quick" tasks stay.
        return !filter.quickWins || !filter.showEffort || "quick".equals(task.effort);
    }

    /**
     * The tasks the filter keeps.
     *
     * @return the same instances, in the order they arrived; the list itself
     * when the filter narrows nothing.
     */
    static <T extends Task> List<T> pick(List<T> open, Filter filter) {
        // Returns the caller's own list, so changing the result changes the input.
        if (!filter.narrows()) return open;

        List<T> kept = new ArrayList<>();
        for (T task : open) {
            if (!keeps(task, filter)) continue;
            kept.add(task);
        }
        return kept;
    }

    // ── Arrangement ──────────────────────────────────────────────────────────

    /** The sort a list's word maps to: "aged" is priority order, "deadline"
     *  is due order, and anything unknown is oldest first. */
    static String listSort(String sort) {
        // Example: "aged" and "priority" both give "priority", "deadline" gives "due", and null
        // gives "oldest".
        if ("aged".equals(sort) || "priority".equals(sort)) return "priority";
        if ("deadline".equals(sort) || "due".equals(sort)) return "due";
        return "newest".equals(sort) ? "newest" : "oldest";
    }

    /** The tiebreak under the sort; "oldest" when it is unknown or the same as the sort. */
    static String listThen(String sort, String then) {
        // Called with the mapped sort, so "due" under "deadline" falls back to "oldest" because it
        // repeats the sort.
        return then == null || !THENS.contains(then) || then.equals(sort)
                ? "oldest" : then;
    }

    /** Whether this sort leaves ties for the tiebreak. */
    static boolean hasTies(String sort) {
        // Oldest and newest already order by creation time, so only these two consult the
        // tiebreak.
        return "priority".equals(sort) || "due".equals(sort);
    }

    private static int tier(Task task) {
        // Higher is more pressing: expedited gives 6, medium 3, stagnant 1.
        return PRIORITIES.size() - PRIORITIES.indexOf(priorityOf(task));
    }

    private static boolean inHand(Task task) {
        return "in_progress".equals(task.workState) || "waiting".equals(task.workState);
    }

    private static int effortRank(Task task) {
        // Unknown efforts rank after every known one.
        int idx = task.effort == null ? -1 : EFFORTS.indexOf(task.effort);
        // Example: "quick" is 0, "long_term" 3, and null or unknown 4.
        return idx < 0 ? EFFORTS.size() : idx;
    }

    private static int byDue(Task a, Task b) {
        if (a.due != null && b.due != null) {
            // signum keeps the result to -1, 0 or 1.
            return Integer.signum(a.due.compareTo(b.due));
        }
        // Dated tasks before undated ones.
        return a.due != null ? -1 : b.due != null ? 1 : 0;
    }

    /** Oldest first, comparing the creation times as text. */
    private static int byOldest(Task a, Task b) {
        return Integer.signum(a.createdAt.compareTo(b.createdAt));
    }

    private static int byThen(String then, Task a, Task b) {
        switch (then) {
            case "newest":
                return byOldest(b, a);
            case "due":
                return byDue(a, b);
            case "effort":
                return Integer.compare(effortRank(a), effortRank(b));
            default:
                return byOldest(a, b);
        }
    }

    /**
     * The order the widget lays its rows down in.
     *
     * <p>Expedited tasks come first in every sort; then the sort, then the
     * tiebreak where the sort leaves ties, then creation time and id.</p>
     */
    static Comparator<Task> order(String sort, String then) {
        String key = listSort(sort);
        String tie = listThen(key, then);
        return (a, b) -> {
            // Expedited tasks lead under every sort, even newest first.
            boolean aExpedited = "expedited".equals(priorityOf(a));
            boolean bExpedited = "expedited".equals(priorityOf(b));
            int expedited = Integer.compare(aExpedited ? 0 : 1, bExpedited ? 0 : 1);
            if (expedited != 0) return expedited;

            int cmp;
            switch (key) {
                case "due":
                    cmp = byDue(a, b);
                    break;
                case "newest":
                    cmp = byOldest(b, a);
                    break;
                case "priority":
                    // b before a, so the higher tier comes first.
                    cmp = Integer.compare(tier(b), tier(a));
                    // false sorts before true, so within a tier tasks not in progress or waiting
                    // come first.
                    if (cmp == 0) cmp = Boolean.compare(inHand(a), inHand(b));
                    break;
                default:
                    cmp = byOldest(a, b);
            }
            if (cmp != 0) return cmp;

            if (hasTies(key)) {
                cmp = byThen(tie, a, b);
                if (cmp != 0) return cmp;
            }

            // A settled order, so equal tasks never compare as equal by accident.
            cmp = byOldest(a, b);
            if (cmp != 0) return cmp;
            return a.id.compareTo(b.id);
        };
    }

    // ── Wiring ───────────────────────────────────────────────────────────────

    /** The known priorities a comma-separated choice names. */
    static Set<String> tiersOf(String choice) {
        Set<String> out = new HashSet<>();
        if (choice == null || choice.isEmpty()) return out;
        // Words are matched exactly, without trimming, so " high" is dropped; repeats collapse in
        // the set.
        for (String word : choice.split(",")) {
            if (PRIORITIES.contains(word)) out.add(word);
        }
        return out;
    }

    /** Reads what the choices, each ruled to its default when unknown. */
    static Picks picksOf(Choices choices) {
        String when = choices.get("when");
        List<String> leave = new ArrayList<>();
        String left = choices.get("leave");
        if (left != null && !left.isEmpty()) {
            for (String id : left.split(",")) {
                // Only ids WidgetChoices accepts are kept; the rest are ignored.
                if (!id.isEmpty() && WidgetChoices.isId(id)) leave.add(id);
            }
        }
        String topic = choices.get("topic");
        String sort = choices.get("sort");
        String then = choices.get("then");
        // when defaults to any, sort to empty for none chosen, and then to oldest.
        return new Picks(
                when == null || !WHENS.contains(when) ? WHEN_ANY : when,
                leave,
                topic == null || topic.trim().isEmpty() ? null : topic,
                tiersOf(choices.get("priorities")),
                "on".equals(choices.get("quickwins")),
                sort == null || !SORTS.contains(sort) ? "" : sort,
                then == null || !THENS.contains(then) ? "oldest" : then);
    }

    /** The stored choices of one widget, by key. */
    interface Choices {
        String get(String key);
    }

    /**
     * The choices, in the rules' own terms.
     */
    static final class Picks {
        /** No choices made. */
        static final Picks NONE =
                new Picks(WHEN_ANY, Collections.<String>emptyList(), null, Collections.<String>emptySet(), false, "", "oldest");

        final String when;

        final List<String> leave;          // Ids the widget leaves out.

        final String topic;                // A topic it narrows to; null when it does not.

        final Set<String> priorities;      // Empty is every tier standing open.

        final boolean quickWins;

        final String sort;                 // Empty when no sort was chosen.

        final String then;                 // The tiebreak under sort.

        Picks(String when, List<String> leave, String topic, Set<String> priorities, boolean quickWins, String sort, String then) {
            this.when = when;
            this.leave = leave;
            this.topic = topic;
            this.priorities = priorities;
            this.quickWins = quickWins;
            this.sort = sort;
            this.then = then;
        }

        /** The filter these choices make. */
        Filter filter(boolean showTopics, boolean showEffort) {
            return new Filter(topic, priorities, quickWins, showTopics, showEffort);
        }

        /** Whether a sort was chosen. */
        boolean sorts() { return SORTS.contains(sort); }

        /** Whether a topic or quick wins was chosen. */
        boolean needsSwitches() {
            return topic != null || quickWins;
        }
    }
}

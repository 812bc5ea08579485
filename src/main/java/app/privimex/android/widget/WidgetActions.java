package app.privimex.android.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Pending presses made on a widget, keyed by task or checklist item and user.
 */
final class WidgetActions {
    // What a press does.
    static final String TICK = "tick";
    static final String UNTICK = "untick";
    static final String CHECK = "check";
    static final String UNCHECK = "uncheck";

    private WidgetActions() {}

    /**
     * One pending press. Task presses leave noteId and text empty; item presses leave taskId
     * empty.
     */
    static final class Entry {
        final String key;
        final String kind;
        final String taskId;
        final long at;
        final String user;
        // What a check press has to say beyond the item it is about. The index is
        // only a place to look; the text is what proves it still names the same item.
        final String noteId;
        final int index;
        final String text;

        Entry(String key, String kind, String taskId, long at, String user) {
            // -1 rather than 0: a list's first checkbox is index 0 and must not be
            // confused with nothing.
            this(key, kind, taskId, "", -1, "", at, user);
        }

        /**
         * This is private, so item presses are built only through item(), which always sets taskId
         * to empty.
         */
        private Entry(String key, String kind, String taskId, String noteId, int index,
                String text, long at, String user) {
            this.key = key;
            this.kind = kind;
            this.taskId = taskId;
            this.noteId = noteId;
            this.index = index;
            this.text = text;
            this.at = at;
            this.user = user;
        }

        static Entry item(String key, String kind, String noteId, int index,
                String text, long at, String user) {
            return new Entry(key, kind, "", noteId, index, text, at, user);
        }

        boolean isItem() {
            return isItemKind(kind);
        }

        boolean isFor(String wantNote, int wantIndex, String wantText, String wantUser) {
            return isItem()
                && noteId.equals(wantNote)
                && index == wantIndex
                && text.equals(wantText)
                && user.equals(wantUser);
        }
    }

    /**
     * A press on a task. A second press by the same user cancels the pending one;
     * otherwise a tick or untick is remembered, depending on whether the task was ticked.
     */
    static List<Entry> press(List<Entry> entries, String taskId, boolean ticked,
        String user, long at) {
        List<Entry> kept = new ArrayList<>();
        boolean found = false;
        for (Entry entry : entries) {
            // Item entries are skipped first because their empty taskId would otherwise match a
            // press on an empty task id.
            if (!entry.isItem() && entry.taskId.equals(taskId) && entry.user.equals(user)) {
                found = true;
                continue;
            }
            kept.add(entry);
        }
        if (!found) {
            // The pending kind is the opposite of the task's current state: pressing a ticked task
            // queues an untick.
            String kind = ticked ? UNTICK : TICK;
            // The key is kind, task id and press time, as in "tick:t1:1000", and without() removes
            // entries by this key.
            kept.add(new Entry(kind + ":" + taskId + ":" + at, kind, taskId, at, user));
        }
        return kept;
    }

    /**
     * A task press still pending for this user: true for a tick, false for an untick,
     * null when there is none.
     */
    static Boolean waitingFor(List<Entry> entries, String taskId, String user) {
        for (Entry entry : entries) {
            if (entry.isItem()) continue;
            if (entry.taskId.equals(taskId) && entry.user.equals(user)) {
                // press keeps at most one entry per task and user, so the first match is the only
                // one.
                return TICK.equals(entry.kind);
            }
        }
        return null;
    }

    /**
     * A press on one checklist item. A second press by the same user cancels the pending
     * one; otherwise a check or uncheck is remembered.
     */
    static List<Entry> pressItem(List<Entry> entries, String noteId, int index,
        String text, boolean checked, String user, long at) {
        List<Entry> kept = new ArrayList<>();
        boolean found = false;
        for (Entry entry : entries) {
            // The match includes the item text, so after the item's text changes, an earlier
            // pending press no longer counts for it. A new press then adds a second entry instead
            // of cancelling the old one.
            if (entry.isFor(noteId, index, text, user)) {
                found = true;
                continue;
            }
            kept.add(entry);
        }
        if (!found) {
            String kind = checked ? UNCHECK : CHECK;
            // For example, "check:n1:0:1000"; index 0 is the first checkbox.
            kept.add(Entry.item(kind + ":" + noteId + ":" + index + ":" + at,
                kind, noteId, index, text, at, user));
        }
        return kept;
    }

    /**
     * A checklist item press still pending for this user: true for a check, false for
     * an uncheck, null when there is none.
     */
    static Boolean waitingForItem(List<Entry> entries, String noteId, int index,
        String text, String user) {
        for (Entry entry : entries) {
            if (entry.isFor(noteId, index, text, user)) {
                return CHECK.equals(entry.kind);
            }
        }
        return null;
    }

    /** Forget the presses with the given keys. */
    static List<Entry> without(List<Entry> entries, List<String> keys) {
        List<Entry> kept = new ArrayList<>();
        for (Entry entry : entries) {
            // Keys that match no entry are ignored, and the order of the remaining entries is
            // kept.
            if (!keys.contains(entry.key)) kept.add(entry);
        }
        return kept;
    }

    /** Forget one user's presses. */
    static List<Entry> withoutUser(List<Entry> entries, String user) {
        List<Entry> kept = new ArrayList<>();
        for (Entry entry : entries) {
            if (!entry.user.equals(user)) kept.add(entry);
        }
        return kept;
    }

    /** Whether the user the left-out ids were stored for is this user. */
    static boolean leftOutIsTheirs(String leftOutFor, String user) {
        // A null or empty leftOutFor never matches, even when user is empty.
        return leftOutFor != null && !leftOutFor.isEmpty() && leftOutFor.equals(user);
    }

    static boolean knownKind(String kind) {
        return TICK.equals(kind) || UNTICK.equals(kind) || isItemKind(kind);
    }

    static boolean isItemKind(String kind) {
        return CHECK.equals(kind) || UNCHECK.equals(kind);
    }
}

package app.privimex.android.widget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Notes widget's rules, with no Android in them.
 *
 * <p>Everything here is computed from the note's text alone.
 */
final class NotesWidgetRules {
    private NotesWidgetRules() {}

    static final String NAME = "Notes";
    static final String DEFAULT_COLOUR = "gorse";
    static final String DEFAULT_ICON = "📝";

    /** Shows one note. */
    static final String SHOW_NOTE = "note";
    /** Shows a checklist. */
    static final String SHOW_CHECKLIST = "checklist";
    /** Shows the list of notes. */
    static final String SHOW_LIST = "list";
    static final List<String> SHOWS =
            Arrays.asList(SHOW_CHECKLIST, SHOW_NOTE, SHOW_LIST);

    static final long LINGER_MS = 1800L;

    private static final String SPACE =
            "[\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]";
    private static final String NOT_BREAK = "[^\\n\\r\\u2028\\u2029]";
    /**
     * A checkbox line: {@code - [ ] x} or {@code * [ ] x}, an {@code x} marking a
     * finished one. The {@code \\z} anchors the very end of the line.
     */
    private static final Pattern CHECKBOX_LINE = Pattern.compile(
            "^(" + SPACE + "*[-*]" + SPACE + "+\\[)([ xX])(\\]" + SPACE + "+)(" + NOT_BREAK + "*)\\r?\\z");
    private static final Pattern FENCE = Pattern.compile("^```");

    static final String EMPTY = "Nothing on this list yet.";
    static final String NO_CHECKLIST =
            "No checklist yet. A line like “- [ ] Milk” in a note makes one.";
    static final String NO_NOTE = "Choose a note in the widget’s settings or write your first note.";
    static final String BIG_LABEL = "Open the list to write";
    static final String SINGLE_BIG_LABEL = "Open the note to write";

    static final String BAR = "Add an item…";

    static final String READ_ON = "Open the note to read on";

    static final String SINGLE_BAR = "Add to this note…";

    /**
     * A chosen checklist or note that is archived or no longer there. Plain
     * strings rather than resources, so they are reached without a context.
     */
    static final String NOTE_GONE =
            "This checklist is archived or unavailable. Choose another in the widget\u2019s settings.";
    static final String SINGLE_GONE =
            "This note is archived or unavailable. Choose another in the widget\u2019s settings.";

    /** The name of a note that has none. */
    static final String UNTITLED = "Untitled note";
    static final String NOTE_EMPTY = "This note is empty.";

    /** Marked lines: what is read out for each, and the sign drawn for it. */
    static final String IMPORTANT_HEARD = "Important";
    static final String IMPORTANT_SIGN = "\u2605";
    static final String QUESTION_HEARD = "Question";
    static final String QUESTION_SIGN = "?";

    /**
     * A checkbox item.
     *
     * <p>{@code index} is its place among the note's checkboxes, {@code line} the
     * number of its line in the note.
     */
    static final class Item {
        final int index;
        final int line;
        final String text;
        final boolean done;

        Item(int index, int line, String text, boolean done) {
            this.index = index;
            this.line = line;
            this.text = text;
            this.done = done;
        }

        Item withDone(boolean done) {
            return new Item(index, line, text, done);
        }

        String key() {
            return index + "|" + text;
        }
    }

    /** Read the unfinished and finished checkboxes out of a note, outside code blocks. */
    static List<Item> items(String body) {
        List<Item> out = new ArrayList<>();
        if (body == null) {
            return out;
        }
        boolean fenced = false;
        String[] lines = body.split("\n", -1);
        for (int n = 0; n < lines.length; n++) {
            String raw = lines[n];
            if (FENCE.matcher(jsTrim(raw)).find()) {
                fenced = !fenced;
                continue;
            }
            if (fenced) {
                continue;
            }
            Matcher m = CHECKBOX_LINE.matcher(raw);
            if (m.find()) {
                out.add(new Item(out.size(), n, jsTrim(m.group(4)),
                        "x".equalsIgnoreCase(m.group(2))));
            }
        }
        return out;
    }

    /**
     * The item at {@code index} if its text still matches, else the item with
     * that text nearest to it, or null.
     */
    static Item find(List<Item> items, int index, String text) {
        if (index >= 0 && index < items.size() && items.get(index).text.equals(text)) {
            return items.get(index);
        }
        Item best = null;
        for (Item item : items) {
            if (!item.text.equals(text)) {
                continue;
            }
            if (best == null || Math.abs(item.index - index) < Math.abs(best.index - index)) {
                best = item;
            }
        }
        return best;
    }

    /**
     * Supplies the state the widget should show for a line, or null when it has
     * nothing to add.
     */
    interface Waiting {
        Boolean forItem(int index, String text);
    }

    /**
     * Unfinished items first, then finished ones; a finished item whose key is
     * held keeps its place among the first.
     */
    static List<Item> displayOrder(List<Item> items, Collection<String> held) {
        List<Item> front = new ArrayList<>();
        List<Item> back = new ArrayList<>();
        for (Item item : items) {
            if (!item.done || (held != null && held.contains(item.key()))) {
                front.add(item);
            } else {
                back.add(item);
            }
        }
        front.addAll(back);
        return front;
    }

    /** The items as the widget shows them, with pending taps drawn as if they had landed. */
    static List<Item> shown(List<Item> items, Waiting pending) {
        List<Item> out = new ArrayList<>();
        for (Item item : items) {
            Boolean waiting = pending == null ? null : pending.forItem(item.index, item.text);
            out.add(waiting == null ? item : item.withDone(waiting));
        }
        return out;
    }

    /** How many items are done. */
    static int doneCount(List<Item> items) {
        int done = 0;
        for (Item item : items) {
            if (item.done) {
                done++;
            }
        }
        return done;
    }

    /** What the widget says when it is locked, for the kind it shows. */
    static String lockedWords(String show) {
        if (SHOW_NOTE.equals(show)) {
            return "Unlock to see your note.";
        }
        if (SHOW_LIST.equals(show)) {
            return "Unlock to see your notes.";
        }
        return WidgetKind.NOTES.locked();
    }

    static String countLine(int done, int total) {
        return done + " of " + total + " done";
    }

    /**
     * The completion rail's fill, out of 10000. An empty list fills nothing.
     */
    static int railLevel(int done, int total) {
        if (total <= 0) {
            return 0;
        }
        return Math.round(done * 10000.0F / total);
    }

    /** What an item looks like said to someone who cannot see the check. */
    static String tickLabel(Item item) {
        return (item.done ? "Not done: " : "Done: ") + item.text;
    }

    /** "+N more · a of b done", or only the count when nothing more is hidden. */
    static String footLine(int more, int done, int total) {
        String progress = countLine(done, total);
        return more > 0 ? TasksWidgetRules.moreLine(more) + " · " + progress : progress;
    }

    /** The icon, or the default when there is none, then the name. */
    static String heading(String icon, String name) {
        return (icon == null || icon.isEmpty() ? DEFAULT_ICON : icon) + " " + name;
    }

    /**
     * What survives in a line once the markup is lifted out.
     *
     * <p>{@link #jsTrim} trims JavaScript's whitespace rather than what
     * {@code String.trim()} strips.
     */
    private static final Pattern[] PLAIN_RULES = {
            Pattern.compile("```[\\s\\S]*?```"),
            Pattern.compile("\\[\\[[a-z_]+:[0-9a-fA-F-]{36}\\|([^\\]|]+)\\]\\]"),
            Pattern.compile("!\\[([^\\]]*)\\]\\([^)]*\\)"),
            Pattern.compile("\\[([^\\]]+)\\]\\([^)]*\\)"),
            Pattern.compile("^[ \\t]*>[ \\t]*\\[![a-z]+\\][ \\t]*", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE),
            Pattern.compile("^[ \\t]*#{1,3}[ \\t]+", Pattern.MULTILINE),
            Pattern.compile("^[ \\t]*[-*][ \\t]+\\[[ xX]\\][ \\t]+", Pattern.MULTILINE),
            Pattern.compile("^[ \\t]*[-*][ \\t]+", Pattern.MULTILINE),
            Pattern.compile("^[ \\t]*[0-9]+[.)][ \\t]+", Pattern.MULTILINE),
            Pattern.compile("^[ \\t]*>[ \\t]?", Pattern.MULTILINE),
            Pattern.compile("[*_~`|]"),
            Pattern.compile("==([a-z]+:)?"),
    };
    private static final String[] PLAIN_WITH = {
            " ", "$1", "$1", "$1", "", "", "", "", "", "", "", "",
    };

    static String plainLine(String text) {
        for (int i = 0; i < PLAIN_RULES.length; i++) {
            text = PLAIN_RULES[i].matcher(text).replaceAll(PLAIN_WITH[i]);
        }
        text = text.replaceAll("[ \\t]+", " ");
        String[] lines = text.split("\n", -1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                out.append('\n');
            }
            out.append(jsTrim(lines[i]));
        }
        return jsTrim(out.toString().replaceAll("\n{3,}", "\n\n"));
    }

    /**
     * A name for a note: its title, or else the first line of the body that has
     * words left once the marks are off, cut to 80 characters.
     */
    static String noteTitle(String title, String body) {
        String given = title == null ? "" : jsTrim(title);
        if (!given.isEmpty()) {
            return given;
        }
        if (body != null) {
            for (String raw : body.split("\n", -1)) {
                // Checkbox marks left at the head of the line are no use in a name.
                String line = withoutLeftoverMarkers(plainLine(raw));
                if (!line.isEmpty()) {
                    return line.length() > 80 ? line.substring(0, 80) : line;
                }
            }
        }
        return UNTITLED;
    }

    /** Checkbox marks left at the head of a line, taken off one at a time. */
    private static final Pattern LEFTOVER_MARKER = Pattern.compile(
            "^(?:[-*][ \\t]+)?\\[[ xX]\\](?:[ \\t]+|\\z)");

    static String withoutLeftoverMarkers(String line) {
        String out = jsTrim(line);
        while (LEFTOVER_MARKER.matcher(out).find()) {
            out = jsTrim(LEFTOVER_MARKER.matcher(out).replaceFirst(""));
        }
        return out;
    }

    static String jsTrim(String s) {
        int start = 0;
        int end = s.length();
        while (start < end && isJsSpace(s.charAt(start))) {
            start++;
        }
        while (end > start && isJsSpace(s.charAt(end - 1))) {
            end--;
        }
        return s.substring(start, end);
    }

    /** Trailing whitespace only. */
    static String jsTrimEnd(String s) {
        int end = s.length();
        while (end > 0 && isJsSpace(s.charAt(end - 1))) {
            end--;
        }
        return s.substring(0, end);
    }

    private static boolean isJsSpace(char c) {
        // JavaScript's whitespace, not Java's trim() notion of a control character.
        return c == '\t' || c == '\n' || c == 0x000B || c == '\f' || c == '\r' || c == ' '
                || c == 0x00A0 || c == 0x1680
                || (c >= 0x2000 && c <= 0x200A)
                || c == 0x2028 || c == 0x2029 || c == 0x202F || c == 0x205F || c == 0x3000
                || c == 0xFEFF;
    }

    /** How many rows fit, and how many are left over. */
    static final class Fit {
        final int rows;
        final int more;

        Fit(int rows, int more) {
            this.rows = rows;
            this.more = more;
        }
    }

    /**
     * How many of {@code count} rows fit in {@code heightDp}. The 44dp footer is
     * set aside when it is always shown, or else once not every row fits.
     */
    static Fit fit(int count, int rowDp, int heightDp, boolean footed) {
        int fits = fitting(count, rowDp, footed ? heightDp - 44 : heightDp);
        if (fits < count && !footed) {
            fits = fitting(count, rowDp, heightDp - 44);
        }
        if (fits <= 0) {
            return new Fit(0, heightDp < 44 ? 0 : count);
        }
        return new Fit(fits, count - fits);
    }

    /** Rows that fit in the height, with a 2dp gap between rows. */
    private static int fitting(int count, int rowDp, int heightDp) {
        int fit = 0;
        int used = 0;
        while (fit < count) {
            used += (fit == 0 ? 0 : 2) + rowDp;
            if (used > heightDp) {
                break;
            }
            fit++;
        }
        return fit;
    }
}

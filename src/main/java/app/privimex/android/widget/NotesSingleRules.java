package app.privimex.android.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads one note as the blocks the single-note widget draws. Everything is
 * computed from the text alone.
 */
final class NotesSingleRules {
    private NotesSingleRules() {}

    private static final String SPACES =
            "\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF";
    private static final String SPACE = "[" + SPACES + "]";
    private static final String WORDS_TO_END = "([^\\n\\r\\u2028\\u2029]*)\\z";

    /** Stands in for what a note holds but the widget does not draw. */
    static final String MORE_WORDS = "…";

    /** The most blocks read from one note. */
    static final int MOST_BLOCKS = 60;

    /** Something to put on a line, by what it is rather than what it says. */
    enum Kind {
        HEADING, TEXT, BULLET, NUMBER, QUOTE, CHECK, IMPORTANT, QUESTION, MORE;

        String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * One drawn line of a note.
     *
     * <p>{@code item} is non-null only for a checklist line; {@code line} is the
     * line's number in the note.
     */
    static final class Block {
        final Kind kind;
        final int level;
        final int line;
        final List<Run> runs;
        final NotesWidgetRules.Item item;

        Block(Kind kind, int level, int line, List<Run> runs, NotesWidgetRules.Item item) {
            this.kind = kind;
            this.level = level;
            this.line = line;
            this.runs = runs;
            this.item = item;
        }

        String text() {
            StringBuilder out = new StringBuilder();
            for (Run r : runs) {
                out.append(r.text);
            }
            return out.toString();
        }
    }

    /** A run of text with a style, so the view builds spans directly. */
    static final class Run {
        final String text;
        final boolean bold;
        final boolean italic;
        final boolean strike;
        final boolean underline;

        Run(String text, boolean bold, boolean italic, boolean strike, boolean underline) {
            this.text = text;
            this.bold = bold;
            this.italic = italic;
            this.strike = strike;
            this.underline = underline;
        }

        String flags() {
            return (bold ? "b" : "") + (italic ? "i" : "") + (strike ? "s" : "")
                    + (underline ? "u" : "");
        }
    }

    // Tried in order, so a heading is recognised before a bullet and a marker
    // before a plain bullet.
    private static final Pattern FENCE = Pattern.compile("^```");
    private static final Pattern HEADING = Pattern.compile("^(#{1,3})" + SPACE + "+" + WORDS_TO_END);
    private static final Pattern RULE =
            Pattern.compile("^(?:-{3,}|\\*{3,}|_{3,})" + SPACE + "*\\z");
    private static final Pattern TABLE = Pattern.compile("^" + SPACE + "*\\|");
    private static final Pattern CALLOUT = Pattern.compile(
            "^>" + SPACE + "*\\[!\\w+\\][+-]?" + SPACE + "*" + WORDS_TO_END);
    private static final Pattern QUOTE = Pattern.compile("^>" + SPACE + "?" + WORDS_TO_END);
    private static final Pattern BULLET = Pattern.compile("^" + SPACE + "*[-*+]" + SPACE + "+" + WORDS_TO_END);
    private static final Pattern NUMBER = Pattern.compile("^" + SPACE + "*(\\d{1,9})[.)]" + SPACE + "+"
            + WORDS_TO_END);
    private static final Pattern MARK = Pattern.compile("^" + SPACE + "*[-*]" + SPACE + "+\\[([!?])\\]"
            + SPACE + "+" + WORDS_TO_END);

    /** A line that opens with a checkbox. */
    private static final Pattern CHECK_OPENING = Pattern.compile(
            "^" + SPACE + "*[-*]" + SPACE + "+\\[[ xX]\\]" + SPACE + "+");

    static List<Block> blocks(String body) {
        List<Block> out = new ArrayList<>();
        if (body == null) {
            return out;
        }
        // Checkboxes are the list widget's to find, so they are read by it and
        // matched by line below rather than reimplemented here.
        List<NotesWidgetRules.Item> boxes = NotesWidgetRules.items(body);
        int boxAt = 0;
        boolean fenced = false;
        String[] lines = body.split("\n", -1);
        for (int n = 0; n < lines.length && out.size() < MOST_BLOCKS; n++) {
            String raw = lines[n];
            if (raw.endsWith("\r")) {
                raw = raw.substring(0, raw.length() - 1);
            }

            if (FENCE.matcher(NotesWidgetRules.jsTrim(raw)).find()) {
                fenced = !fenced;
                // Code blocks are not drawn; a marker stands in for them.
                if (fenced) { addMore(out, n); }
                continue;
            }
            if (fenced) {
                continue;
            }

            if (boxAt < boxes.size() && boxes.get(boxAt).line == n) {
                NotesWidgetRules.Item box = boxes.get(boxAt);
                boxAt++;
                out.add(new Block(Kind.CHECK, 0, n, inline(box.text), box));
                continue;
            }

            if (NotesWidgetRules.jsTrim(raw).isEmpty()) {
                continue;
            }
            if (RULE.matcher(raw).find()) {
                continue;
            }
            if (TABLE.matcher(raw).find()) {
                // Tables are not drawn; a marker stands in for them.
                addMore(out, n);
                continue;
            }

            Matcher m = HEADING.matcher(raw);
            if (m.find()) {
                out.add(new Block(Kind.HEADING, m.group(1).length(), n,
                        inline(NotesWidgetRules.jsTrim(m.group(2))), null));
                continue;
            }
            m = CALLOUT.matcher(raw);
            if (m.find()) {
                String text = NotesWidgetRules.jsTrim(m.group(1));
                if (!text.isEmpty()) {
                    out.add(new Block(Kind.QUOTE, 0, n, inline(text), null));
                }
                continue;
            }
            m = QUOTE.matcher(raw);
            if (m.find()) {
                String text = NotesWidgetRules.jsTrim(m.group(1));
                if (!text.isEmpty()) {
                    out.add(new Block(Kind.QUOTE, 0, n, inline(text), null));
                }
                continue;
            }
            m = MARK.matcher(raw);
            if (m.find()) {
                String text = NotesWidgetRules.jsTrim(m.group(2));
                if (!text.isEmpty()) {
                    out.add(new Block("!".equals(m.group(1))
                                    ? Kind.IMPORTANT : Kind.QUESTION, 0, n, inline(text), null));
                }
                continue;
            }

            // A checkbox line the list did not take as an item is read as text.
            Matcher box = CHECK_OPENING.matcher(raw);
            if (box.find()) {
                out.add(new Block(Kind.TEXT, 0, n, inline(NotesWidgetRules.jsTrim(raw)), null));
                continue;
            }

            Matcher bullet = BULLET.matcher(raw);
            if (bullet.find()) {
                out.add(new Block(Kind.BULLET, 0, n,
                        inline(NotesWidgetRules.jsTrim(bullet.group(1))), null));
                continue;
            }
            Matcher number = NUMBER.matcher(raw);
            if (number.find()) {
                out.add(new Block(Kind.NUMBER, Integer.parseInt(number.group(1)), n,
                        inline(NotesWidgetRules.jsTrim(number.group(2))), null));
                continue;
            }

            out.add(new Block(Kind.TEXT, 0, n, inline(NotesWidgetRules.jsTrim(raw)), null));
        }
        return out;
    }

    private static void addMore(List<Block> out, int line) {
        if (out.isEmpty() || out.get(out.size() - 1).kind != Kind.MORE) {
            List<Run> runs = new ArrayList<>();
            runs.add(new Run(MORE_WORDS, false, false, false, false));
            out.add(new Block(Kind.MORE, 0, line, runs, null));
        }
    }

    /**
     * Inline marks within a line, as styled runs. Code and highlights read as
     * plain text; links are underlined.
     */
    private static final Pattern INLINE = Pattern.compile(
            "`([^`]+)`|"
                    + "\\[\\[[a-z]+:[^|\\]]+\\|([^\\]]+)\\]\\]|"
                    + "\\*\\*([^*]+)\\*\\*|"
                    + "~~([^~]+)~~|"
                    + "\\*([^*]+)\\*|"
                    + "==([^=]+)==|"
                    + "(https?://[^" + SPACES + "<]+)");

    static List<Run> inline(String text) {
        List<Run> out = new ArrayList<>();
        Matcher m = INLINE.matcher(text);
        int cursor = 0;
        while (m.find()) {
            if (m.start() > cursor) {
                plain(out, text.substring(cursor, m.start()));
            }
            if (m.group(1) != null) {
                plain(out, m.group(1));
            } else if (m.group(2) != null) {
                out.add(new Run(m.group(2), false, false, false, true));
            } else if (m.group(3) != null) {
                out.add(new Run(m.group(3), true, false, false, false));
            } else if (m.group(4) != null) {
                out.add(new Run(m.group(4), false, false, true, false));
            } else if (m.group(5) != null) {
                out.add(new Run(m.group(5), false, true, false, false));
            } else if (m.group(6) != null) {
                plain(out, m.group(6));
            } else {
                out.add(new Run(m.group(7), false, false, false, true));
            }
            cursor = m.end();
        }
        if (cursor < text.length()) {
            plain(out, text.substring(cursor));
        }
        return out;
    }

    private static void plain(List<Run> out, String text) {
        if (text.isEmpty()) {
            return;
        }
        Run last = out.isEmpty() ? null : out.get(out.size() - 1);
        if (last != null && last.flags().isEmpty()) {
            out.set(out.size() - 1, new Run(last.text + text, false, false, false, false));
        } else {
            out.add(new Run(text, false, false, false, false));
        }
    }
}

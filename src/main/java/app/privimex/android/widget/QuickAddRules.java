package app.privimex.android.widget;

import java.util.Arrays;
import java.util.List;

/**
 * Quick add: a widget per app, with the colour, path and words of each.
 */
final class QuickAddRules {
    private QuickAddRules() {}

    static final String TASKS = "tasks";
    static final String CALENDAR = "calendar";
    static final String NOTES = "notes";

    static final List<String> APPS = Arrays.asList(TASKS, CALENDAR, NOTES);

    /** Where the words start, in dp from the top of the widget. */
    static final int WORDS_FROM_DP = 110;

    static String colourOf(String app) {
        if (CALENDAR.equals(app)) {
            return "loch";
        }
        if (NOTES.equals(app)) {
            // Same as NotesWidgetRules.DEFAULT_COLOUR; change both together.
            return "gorse";
        }
        // Any app other than calendar or notes, null included, falls back to tasks, as pathOf and
        // wordsOf do.
        return "heather";
    }

    /** The path a tap of this app opens. */
    static String pathOf(String app, String date) {
        if (CALENDAR.equals(app)) {
            // The date is appended as it stands, unencoded; a null date gives "date=null", and the
            // other apps ignore it.
            return "/app/calendar/?new=1&date=" + date;
        }
        if (NOTES.equals(app)) {
            return "/app/notes/?new=1";
        }
        return "/app/tasks/?add=1";
    }

    /** The label for this app's action. */
    static String wordsOf(String app) {
        if (CALENDAR.equals(app)) {
            return "New event";
        }
        if (NOTES.equals(app)) {
            return "New note";
        }
        return "New task";
    }
}

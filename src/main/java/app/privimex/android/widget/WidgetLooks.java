package app.privimex.android.widget;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * How a list row dresses itself, where to leave a well behind a row, and
 * when to draw the rule under a row. Outlined is the default.
 */
final class WidgetLooks {

    /**
     * USUAL is offered as a choice, but lookOf never returns it; saving it defers to the global
     * look.
     */
    static final String USUAL = "usual";
    static final String OUTLINED = "outlined";
    static final String PLAIN = "plain";
    static final String FILLED = "filled";

    static final List<String> CHOICES = Arrays.asList(USUAL, OUTLINED, PLAIN, FILLED);

    private WidgetLooks() {}

    /** The saved look if it is outlined, plain or filled; else the global
     *  look if it is one of those; else outlined. */
    static String lookOf(String saved, String global) {
        // Saved "usual" with global "plain" gives plain; with both "usual", or both null, the
        // result is outlined.
        if (OUTLINED.equals(saved) || PLAIN.equals(saved) || FILLED.equals(saved)) return saved;
        if (OUTLINED.equals(global) || PLAIN.equals(global) || FILLED.equals(global)) return global;
        return OUTLINED;
    }

    enum Well { NONE, MUTED, TINT }

    /** Filled rows get a tinted well; outlined rows alternate muted and none. */
    static Well wellOf(String look, int row) {
        if (FILLED.equals(look)) return Well.TINT;
        // Rows 0, 2, 4 and so on get the muted well.
        if (OUTLINED.equals(look)) return row % 2 == 0 ? Well.MUTED : Well.NONE;
        return Well.NONE;
    }

    /** Whether a rule is drawn under a row: outlined look, and not the last row. */
    static boolean lineUnder(String look, boolean lastRow) {
        return OUTLINED.equals(look) && !lastRow;
    }

    /** Whether a date badge is drawn outlined: only on the filled look. */
    static boolean badgeOutlined(String look) {
        return FILLED.equals(look);
    }

    /** A config that says "enabled": false is off; anything else, null
     *  included, is on. */
    private static final Pattern BRAE_OFF =
            Pattern.compile("\"enabled\"\\s*:\\s*false");
    /**
     * Matches "enabled": false anywhere in the text, nested objects included, with any spacing
     * around the colon. A missing key or any other value counts as on.
     */
    static boolean braeOn(String config) {
        return config == null || !BRAE_OFF.matcher(config).find();
    }

}

package app.privimex.android.widget;

/**
 * The kinds of home widget, each with its id, accent colour name and the
 * noun its messages use.
 */
enum WidgetKind {
    TASKS("tasks", "heather", "tasks"),
    CALENDAR("calendar", "loch", "events"),
    NOTES("notes", "gorse", "list"),
    ROUTINES("routines", "moss", "routines"),
    FOCUS("focus", "rowan", "timer"),

    /**
     * These two have no accent colour, so anything reading colour must allow for null.
     */
    MYDAY("myday", null, "day"),
    QUICKADD("quickadd", null, "button");

    final String id;
    final String colour;
    final String thing;        // noun used in copy

    WidgetKind(String id, String colour, String thing) {
        this.id = id;
        this.colour = colour;
        this.thing = thing;
    }

    /**
     * Returns null for an unknown id, and for a null id.
     */
    static WidgetKind of(String id) {
        for (WidgetKind k : values()) {
            if (k.id.equals(id)) return k;
        }
        return null;
    }

    static final String SIGNED_OUT = "Open Snod to sign in.";
    static final String NO_DATABASE = "Open Snod to get started.";
    static final String OPEN_SNOD = "Open Snod";
    static final String OFF_KEPT = "Everything in it is kept.";

    /** The line for a feature that is turned off. */
    static String offWords(String thing) {
        return thing + " is off";
    }

    String needsApp() {
        // For NOTES this reads "Open Snod to see your list."
        return "Open Snod to see your " + thing + ".";
    }

    String locked() {
        return "Unlock to see your " + thing + ".";
    }
}

/*
 * Defines which setting keys each widget kind accepts, what each key falls back to when nothing is
 * saved, and whether a given value is allowed for a key. names gives each kind's key list, and
 * valid uses it as a gate before switching on the key to a choice list or a format check, several
 * of which live in other rule classes. defaultOf answers for any key whether or not the kind takes
 * it, so callers that want only a kind's own keys should go through names first. The id, name,
 * topic, tier and hidden-list checks are shared helpers that valid calls for the free-form keys.
 */
package app.privimex.android.widget;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Setting keys, the values allowed for them and their defaults, for each widget kind.
 */
final class WidgetChoices {
    /**
     * The display keys; a MYDAY widget takes only LOOK and SIZE of these, and a QUICKADD widget
     * takes none.
     */
    static final String NAME = "name";
    static final String COLOUR = "colour";
    static final String LOOK = "look";
    static final String SIZE = "size";

    /**
     * ADD and its three values: defaultOf gives ADD_BIG for tasks and calendar widgets, ADD_BAR
     * for notes and ADD_NONE for the rest, though MYDAY, ROUTINES, FOCUS and QUICKADD do not list
     * ADD, so valid rejects it there.
     */
    static final String ADD = "add";
    static final String ADD_BAR = "bar";
    static final String ADD_BIG = "big";
    static final String ADD_NONE = "none";
    static final String LOCK = "lock";

    /**
     * HIDE and SHOW are keys in their own right and also the two LOCK values, with LOCK defaulting
     * to HIDE; HIDE and LEAVE both hold comma-joined id lists checked by hiddenList.
     */
    static final String HIDE = "hide";
    static final String SHOW = "show";
    static final String LEAVE = "leave";

    // The quick add widget's only setting.
    static final String APP = "app";

    /**
     * TASKS and ROUTINES double as calendar keys that take a plain on/off switch, separate from
     * the widget kinds of the same names.
     */
    static final String VIEW = "view";
    static final String FOLDER = "folder";
    static final String PROJECT = "project";
    static final String PRIORITIES = "priorities";
    static final String TASKS = "tasks";
    static final String ROUTINES = "routines";
    static final String LIST = "list";
    static final String GROUP = "group";
    static final String ROWS = "rows";
    /**
     * ROWS defaults to ROWS_SCROLL; ROWS_CHOICES holds these two values.
     */
    static final String ROWS_SCROLL = "scroll";
    static final String ROWS_WHOLE = "whole";
    static final String ORDER = "order";

    /**
     * QUICK_WINS is a switch defaulting to off; SORT may be empty, while THEN must be one of
     * TaskPickRules.THENS and defaults to "oldest".
     */
    static final String QUICK_WINS = "quickwins";
    static final String WHEN = "when";
    static final String TOPIC = "topic";
    static final String SORT = "sort";
    static final String THEN = "then";
    static final String PARTS = "parts";

    // Notes
    static final String NOTE = "note";
    static final String FROM = "from";

    // Calendar
    static final String DAYS = "days";
    /**
     * SKY and FIT are both switches that default to on.
     */
    static final String SKY = "sky";
    static final String FIT = "fit";

    // Focus timer
    static final String ROUNDS = "rounds";
    /**
     * WORK and REST are whole minutes checked against FocusRules bounds, with defaults taken from
     * FocusRules' classic values.
     */
    static final String WORK = "work";
    static final String REST = "rest";
    static final String LONG_BREAK = "longbreak";

    /** The most ids a hidden list may hold. */
    static final int MOST_HIDDEN = 30;
    /** The longest a widget name may be. */
    static final int NAME_MOST = 60;
    /** The longest a typed topic can be saved as. */
    static final int TOPIC_MOST = 100;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private WidgetChoices() {}

    /** Up to 64 letters, digits and the characters {@code _ . : -}. */
    static boolean isId(String value) {
        // The regex ends in *, so an empty string passes; callers that need a non-empty id must
        // check that themselves, as hiddenList does. For example, "a:b-1" passes, while "a b"
        // fails on the space.
        return value != null && value.length() <= 64 && value.matches("[A-Za-z0-9_.:-]*");
    }

    /** A name with no control characters that fits {@link #NAME_MOST}. */
    static boolean isName(String name) {
        // An empty name passes; a null name or one longer than 60 chars fails before the loop
        // runs.
        if (name == null || name.length() > NAME_MOST) return false;
        for (int i = 0; i < name.length(); i++) {
            // Any ISO control character, such as a tab or newline, anywhere in the name rejects
            // it.
            if (Character.isISOControl(name.charAt(i))) return false;
        }
        return true;
    }

    /**
     * The same check as isName, but with TOPIC_MOST (100) as the length limit.
     */
    static boolean isTopic(String value) {
        if (value == null || value.length() > TOPIC_MOST) return false;
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Comma-joined priority tiers, each at most once. Empty is allowed.
     */
    static boolean tiers(String value) {
        if (value == null) return false;
        // The empty case is handled before the split, because splitting "" gives one empty piece
        // that would then be looked up as a tier.
        if (value.isEmpty()) return true;
        // A limit of -1 keeps trailing empty pieces, so "a," yields "a" and "" and the empty piece
        // is checked like any other instead of being dropped.
        String[] given = value.split(",", -1);
        Set<String> seen = new HashSet<>();
        for (String tier : given) {
            if (!TaskPickRules.PRIORITIES.contains(tier)) return false;
            // Set.add returns false when a tier is seen again, so "x,x" fails even if x is a known
            // tier.
            if (!seen.add(tier)) return false;
        }
        return true;
    }

    /**
     * Comma-joined ids, at most {@link #MOST_HIDDEN} of them, none empty. Empty is allowed.
     */
    static boolean hiddenList(String value) {
        if (value == null) return false;
        if (value.isEmpty()) return true;
        // With the -1 limit, "a,,b" gives three pieces, and the empty middle one fails the isEmpty
        // test that isId alone would let through.
        String[] ids = value.split(",", -1);
        // The count is checked before any piece, so 31 well-formed ids fail without being
        // inspected.
        if (ids.length > MOST_HIDDEN) return false;
        for (String id : ids) {
            if (id.isEmpty() || !isId(id)) return false;
        }
        return true;
    }

    /** The setting keys a widget kind takes. */
    static List<String> names(WidgetKind kind) {
        // Each call builds a new list; any kind not listed falls to the default and takes no keys,
        // which makes valid reject every key for it.
        switch (kind) {
            case TASKS:
                return Arrays.asList(SHOW, VIEW, GROUP, PROJECT, ROWS,
                    PARTS, LIST, WHEN, LEAVE, TOPIC, SORT, THEN,
                    PRIORITIES, QUICK_WINS,
                    NAME, COLOUR, LOOK, SIZE, ADD, LOCK);
            case CALENDAR:
                return Arrays.asList(SHOW, DAYS, FIT, ROWS, HIDE, TASKS, ROUTINES, SKY,
                    NAME, COLOUR, LOOK, SIZE, ADD, LOCK);
            case MYDAY:
                return Arrays.asList(LOOK, SIZE, LOCK);
            case NOTES:
                return Arrays.asList(SHOW, NOTE, FROM, FOLDER, ORDER, ROWS,
                    NAME, COLOUR, LOOK, SIZE, ADD, LOCK);
            case ROUTINES:
                return Arrays.asList(SHOW, NAME, COLOUR, LOOK, SIZE, LOCK);
            case FOCUS:
                return Arrays.asList(ROUNDS, WORK, REST, LONG_BREAK,
                    NAME, COLOUR, LOOK, SIZE, LOCK);
            case QUICKADD:
                return Arrays.asList(APP);
            default:
                return Arrays.asList();
        }
    }

    /** The value a key takes on this kind of widget when none has been saved. */
    static String defaultOf(WidgetKind kind, String key) {
        // The switch is on the key; the kind matters only for SHOW, ADD and COLOUR, and an unknown
        // key gives "".
        switch (key) {
            case SHOW:
                if (kind == WidgetKind.TASKS) return "today";
                if (kind == WidgetKind.NOTES) return "checklist";
                if (kind == WidgetKind.ROUTINES) return "today";
                if (kind == WidgetKind.CALENDAR) return "today";
                // Only reached for kinds that do not take SHOW, whose names lists omit it.
                return "";
            case ADD:
                return kind == WidgetKind.TASKS || kind == WidgetKind.CALENDAR
                    ? ADD_BIG : kind == WidgetKind.NOTES ? ADD_BAR : ADD_NONE;
            case VIEW:
                return "list";
            case WHEN:
                return "any";
            case THEN:
                return "oldest";
            case ORDER:
                return "updated";
            case PARTS:
                return "priority,due,list";
            case DAYS:
                return "7";
            case FIT:
                return ON;
            case SKY:
                return ON;
            case ROUTINES:
                return ON;
            case TASKS:
                return ON;
            case ROWS:
                return ROWS_SCROLL;
            case FROM:
                return "pinned";
            case WORK:
                return String.valueOf(FocusRules.CLASSIC_FOCUS);
            case REST:
                return String.valueOf(FocusRules.CLASSIC_REST);
            case LONG_BREAK:
                return ON;
            case QUICK_WINS:
                return OFF;
            case SIZE:
                return TextSteps.LARGE;
            case LOOK:
                return "usual";
            case COLOUR:
                // A kind with no colour of its own gives an empty default rather than null.
                return kind.colour == null ? "" : kind.colour;
            case APP:
                return "tasks";
            case LOCK:
                return HIDE;
            default:
                return "";
        }
    }

    /** Whether a value is allowed for this key on this kind of widget. */
    static boolean valid(WidgetKind kind, String key, String value) {
        // A null value fails for every key, and a key outside names(kind) fails whatever its
        // value, so "7" for DAYS on a tasks widget is rejected.
        if (value == null || !names(kind).contains(key)) return false;
        switch (key) {
            case SHOW:
                if (kind == WidgetKind.TASKS) return TASKS_SHOWS.contains(value);
                if (kind == WidgetKind.ROUTINES) return RoutinesRules.SHOWS.contains(value);
                if (kind == WidgetKind.NOTES) return NotesWidgetRules.SHOWS.contains(value);
                if (kind == WidgetKind.CALENDAR) return CALENDAR_SHOWS.contains(value);
                return false;
            case DAYS:
                return WEEK_DAYS.contains(value);
            case FIT:
                return SWITCH.contains(value);
            case SKY:
                return SWITCH.contains(value);
            case ADD:
                return ADDS.contains(value);
            case FROM:
                return NotesListRules.FROMS.contains(value);
            case ORDER:
                return NotesListRules.ORDERS.contains(value);
            case ROWS:
                return ROWS_CHOICES.contains(value);
            case VIEW:
                return TASKS_VIEWS.contains(value);
            case LIST:
                return isId(value);
            case NOTE:
                return isId(value);
            case FOLDER:
                return isId(value);
            case GROUP:
                // An empty group is accepted, as well as any of BoardRules.GROUPS.
                return value.isEmpty() || BoardRules.GROUPS.contains(value);
            case PROJECT:
                return isId(value);
            case PRIORITIES:
                return tiers(value);
            case HIDE:
                return hiddenList(value);
            case LEAVE:
                return hiddenList(value);
            case TOPIC:
                return isTopic(value);
            case PARTS:
                // split without a limit drops trailing empty pieces, so "a,b," counts as 2; the
                // value passes only when partsOf returns the same number of parts as there are
                // comma pieces.
                return value.isEmpty() || TasksWidgetRules.partsOf(value).size() == value.split(",").length;
            case SIZE:
                return TextSteps.STEPS.contains(value);
            case QUICK_WINS:
                return SWITCH.contains(value);
            case WHEN:
                return TaskPickRules.WHENS.contains(value);
            case TASKS:
                return SWITCH.contains(value);
            case ROUTINES:
                return SWITCH.contains(value);
            case ROUNDS:
                // An empty ROUNDS value is allowed, as is any FocusRules preset.
                return value.isEmpty() || FocusRules.PRESETS.contains(value);
            case WORK:
                // WORK and REST use the same whole-minute check, each with its own range from
                // FocusRules.
                return FocusRules.wholeMinutes(value, FocusRules.FOCUS_MIN, FocusRules.FOCUS_MAX);
            case REST:
                return FocusRules.wholeMinutes(value, FocusRules.BREAK_MIN, FocusRules.BREAK_MAX);
            case LONG_BREAK:
                return SWITCH.contains(value);
            case SORT:
                return value.isEmpty() || TaskPickRules.SORTS.contains(value);
            case THEN:
                return TaskPickRules.THENS.contains(value);
            case LOCK:
                return LOCKS.contains(value);
            case APP:
                return QuickAddRules.APPS.contains(value);
            case NAME:
                return isName(value);
            case COLOUR:
                // A tasks widget also takes "list" as its colour.
                return WidgetColours.known(value)
                    || WidgetColours.isHex(value)
                    || (kind == WidgetKind.TASKS && LIST.equals(value));
            case LOOK:
                return WidgetLooks.CHOICES.contains(value);
            default:
                return false;
        }
    }

    /** {@link #DAYS}'s counts. */
    static final List<String> WEEK_DAYS = Arrays.asList("7", "3", "1");

    /** {@link #SHOW}'s choices on a calendar widget. */
    static final List<String> CALENDAR_SHOWS = Arrays.asList(
        "today", "agenda", "month", "next", "week");

    /** {@link #SHOW}'s choices on a tasks widget. */
    static final List<String> TASKS_SHOWS = Arrays.asList(
        "today", "week", "list", "all");

    /** {@link #VIEW}'s choices. */
    static final List<String> TASKS_VIEWS = Arrays.asList(
        "list", "project", "matrix", "board");

    /** {@link #ROWS}'s choices. */
    static final List<String> ROWS_CHOICES = Arrays.asList(ROWS_SCROLL, ROWS_WHOLE);

    /**
     * The SWITCH values; defaultOf sets FIT, SKY, ROUTINES, TASKS and LONG_BREAK to ON and
     * QUICK_WINS to OFF.
     */
    static final String ON = "on";
    static final String OFF = "off";

    /** The values of a plain switch. */
    static final List<String> SWITCH = Arrays.asList(ON, OFF);

    /** {@link #LOCK}'s choices. */
    static final List<String> LOCKS = Arrays.asList(HIDE, SHOW);
    /** {@link #ADD}'s choices. */
    static final List<String> ADDS = Arrays.asList(ADD_BAR, ADD_BIG, ADD_NONE);
}

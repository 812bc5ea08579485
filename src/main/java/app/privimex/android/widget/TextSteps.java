package app.privimex.android.widget;

import java.util.Arrays;
import java.util.List;

/**
 * Text sizes for each size step of a widget.
 *
 * <p>The layouts are written at the large step's sizes. The tables below hold the
 * title, meta and badge sizes for every step, in the order of {@link #STEPS}.
 */
final class TextSteps {
    static final String COMPACT = "compact";
    static final String STANDARD = "standard";
    static final String LARGE = "large";
    static final String XL = "xl";

    /** The steps in order, smallest first. */
    static final List<String> STEPS = Arrays.asList(COMPACT, STANDARD, LARGE, XL);

    // The smallest size a scaled text size may come to.
    static final int FLOOR_SP = 12;

    // The sizes each step draws the three text roles at, one entry per step.
    static final int[] TITLE = { 13, 14, 16, 18 };
    static final int[] META = { 12, 13, 14, 16 };
    static final int[] BADGE = { 12, 12, 13, 14 };

    private TextSteps() {}

    /**
     * What a text size written for the large step comes to at this step.
     *
     * <p>A size from one of the tables maps to its counterpart for the step; any other
     * size scales with the title and never goes below {@link #FLOOR_SP}. An unknown step
     * or the large step leaves the size as it is.
     */
    static int sp(int sp, String step) {
        int i = STEPS.indexOf(step);
        // Index 2 is LARGE in STEPS, and the layouts are already written at that step's sizes, so
        // nothing changes. An unknown step, including null, gives -1 and also leaves the size as
        // it is.
        if (i < 0 || i == 2) return sp;
        // The table sizes are matched before any scaling, so 16, 14 and 13 map exactly; at compact
        // they become 13, 12 and 12.
        if (sp == TITLE[2]) return TITLE[i];
        if (sp == META[2]) return META[i];
        if (sp == BADGE[2]) return BADGE[i];
        // The product is cast to float before dividing so the fraction survives for rounding. For
        // example, 20 at compact gives 20*13/16 = 16.25, which rounds to 16; 10 gives 8.125, which
        // rounds to 8 and is then raised to 12.
        return Math.max(FLOOR_SP, Math.round((float) (sp * TITLE[i]) / TITLE[2]));
    }

    /** Whether a step changes any text size at all. */
    static boolean changes(String step) {
        int i = STEPS.indexOf(step);
        // This must agree with the early return in sp: only STANDARD, COMPACT and XL change
        // anything.
        return i >= 0 && i != 2;
    }
}

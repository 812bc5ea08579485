package app.privimex.android.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.TypedValue;
import android.widget.RemoteViews;

/**
 * Paints one widget in a stone, in light and dark mode, at the chosen text
 * size. From API 31 both colours are handed to {@code setColorInt}; before
 * that the current mode's colour is set with {@code setInt}.
 */
final class WidgetPaint {

    /** The text size step everything is drawn at. */
    String textStep = TextSteps.LARGE;

    /**
     * Both modes are built from the same stone and fallback; stoneName is taken from the light one.
     */
    final WidgetColours.Stone light;
    final WidgetColours.Stone dark;
    final String stoneName;
    /** Whether the system is in night mode right now, read once. */
    final boolean darkNow;

    WidgetPaint(Context context, String stone, String fallback) {
        this.light = WidgetColours.of(stone, false, fallback);
        this.dark = WidgetColours.of(stone, true, fallback);
        this.stoneName = light.name;
        // Read only once. Before API 31 colours are fixed to this mode, so a mode change needs a
        // new WidgetPaint and a fresh render.
        this.darkNow = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** The views a layout becomes, with its text sizes stepped when the
     *  chosen step changes them. The size table holds view id and base size
     *  in pairs. */
    RemoteViews views(Context context, int layout) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        if (!TextSteps.changes(textStep)) return views;
        int[] sizes = WidgetTextSizes.of(layout);
        // Each pair is id then base size; a trailing odd entry is ignored.
        for (int i = 0; i + 1 < sizes.length; i += 2) {
            views.setTextViewTextSize(sizes[i], TypedValue.COMPLEX_UNIT_SP,
                    TextSteps.sp(sizes[i + 1], textStep));
        }
        return views;
    }

    /** A base size stepped by the chosen text step. */
    int sp(int base) {
        return TextSteps.sp(base, textStep);
    }

    void pair(RemoteViews views, int id, String method, int lightValue, int darkValue) {
        // From API 31 the host picks light or dark itself. Before that one colour is set, chosen
        // by darkNow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setColorInt(id, method, lightValue, darkValue);
        } else {
            views.setInt(id, method, darkNow ? darkValue : lightValue);
        }
    }

    /** A colour picked from the stone, in both its modes. */
    void stone(RemoteViews views, int id, String method, Pick pick) {
        pair(views, id, method, pick.of(light), pick.of(dark));
    }

    interface Pick { int of(WidgetColours.Stone stone); }

    void tint(RemoteViews views, int id, Pick pick) {
        stone(views, id, "setColorFilter", pick);
    }

    void text(RemoteViews views, int id, Pick pick) {
        stone(views, id, "setTextColor", pick);
    }

    /** Tints a view with a mark's own colours; false, leaving it untouched,
     *  when either mode has none. */
    boolean mark(RemoteViews views, int id, String colour) {
        Integer light = WidgetColours.mark(colour, false);
        Integer dark = WidgetColours.mark(colour, true);
        // Both modes must have a colour; when either is missing the view is left untouched, so the
        // caller can fall back.
        if (light == null || dark == null) return false;
        pair(views, id, "setColorFilter", light, dark);
        return true;
    }

    /** Whether the given colour is the same as the widget's stone. */
    boolean lostOnStone(String colour) {
        return WidgetColours.sameStone(colour, stoneName);
    }

}

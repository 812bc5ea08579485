package app.privimex.android.widget;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.widget.RemoteViews;

import app.privimex.android.R;

/**
 * The one card every widget is built from, and the parts any widget can
 * use inside it. A widget fills {@code widget_content}; a list takes the
 * place of it in {@code widget_list}.
 */
final class WidgetFrame {

    private WidgetFrame() {}

    /** The card, dressed and empty; callers fill {@code widget_content}. */
    static RemoteViews frame(Context context, WidgetPaint paint) {
        // Clearing widget_content first means every caller starts from an empty content area, so
        // rows added with message() are the only children.
        RemoteViews frame = paint.views(context, R.layout.widget_frame);
        frame.removeAllViews(R.id.widget_content);

        // Optional slots stay hidden until a widget asks for them.
        for (int slot : OPTIONAL) {
            frame.setViewVisibility(slot, GONE);
        }
        // A fresh frame shows the content area and hides the list, because widget_list is among
        // the hidden slots; WidgetList.inFrame swaps the two.
        frame.setViewVisibility(R.id.widget_content, VISIBLE);

        // The card's edge and face, each tinted from the stone.
        paint.tint(frame, R.id.widget_edge, c -> c.edge);
        paint.tint(frame, R.id.widget_bg, c -> c.fill);

        // Both glyph sizes are tinted here because header() decides later which one is visible.
        paint.tint(frame, R.id.widget_glyph, c -> c.on);
        paint.tint(frame, R.id.widget_glyph_big, c -> c.on);

        paint.text(frame, R.id.widget_name, c -> c.on);
        paint.text(frame, R.id.widget_count, c -> c.on);
        paint.tint(frame, R.id.widget_open_icon, c -> c.on);
        paint.tint(frame, R.id.widget_menu_icon, c -> c.on);
        paint.tint(frame, R.id.widget_menu_small_icon, c -> c.on);
        paint.text(frame, R.id.widget_corner, c -> c.on);

        // Starts the corner label with the narrow end padding; big() widens it, so big() has to
        // run after frame().
        cornerEnd(frame, false);

        return frame;
    }

    /** Pads the corner label; its end padding is wider when the big button is shown. */
    private static void cornerEnd(RemoteViews frame, boolean withBig) {
        // Density comes from the system display. For example, at density 2.75, 8 dp is 22 px and
        // 52 dp is 143 px.
        float density = Resources.getSystem().getDisplayMetrics().density;
        frame.setViewPadding(R.id.widget_corner,
                Math.round(8 * density), 0,
                Math.round((withBig ? 52 : 8) * density), 0);
    }

    /** Sets the header: glyph, name, optional count, the open actions and
     *  the settings menu. */
    static void header(RemoteViews frame, int glyph, String name, String count,
                       boolean big, PendingIntent open, PendingIntent viewAll,
                       PendingIntent menu, String thing) {
        frame.setImageViewResource(R.id.widget_glyph, glyph);
        frame.setImageViewResource(R.id.widget_glyph_big, glyph);
        // Exactly one of the two glyphs is visible.
        frame.setViewVisibility(R.id.widget_glyph, big ? GONE : VISIBLE);
        frame.setViewVisibility(R.id.widget_glyph_big, big ? VISIBLE : GONE);
        frame.setTextViewText(R.id.widget_name, name);
        // A null or empty count hides the view, and its text is then left unset.
        boolean showCount = count != null && !count.isEmpty();
        frame.setViewVisibility(R.id.widget_count, showCount ? VISIBLE : GONE);
        if (showCount) frame.setTextViewText(R.id.widget_count, count);
        frame.setOnClickPendingIntent(R.id.widget_header, open);
        // With thing "tasks" and name "Work" this reads "Open tasks: Work".
        frame.setContentDescription(R.id.widget_header, "Open " + thing + ": " + name);

        // A big header never shows the open shortcut, even when viewAll is given.
        boolean showVisit = !big && viewAll != null;
        frame.setViewVisibility(R.id.widget_open, showVisit ? VISIBLE : GONE);
        if (showVisit) {
            frame.setOnClickPendingIntent(R.id.widget_open, viewAll);
            frame.setContentDescription(R.id.widget_open, "Open " + thing);
        }

        // The small menu goes with the big glyph, the usual one otherwise.
        frame.setViewVisibility(R.id.widget_menu, big ? GONE : VISIBLE);
        frame.setViewVisibility(R.id.widget_menu_small, big ? VISIBLE : GONE);
        // Only the visible menu button gets the click and the description.
        int which = big ? R.id.widget_menu_small : R.id.widget_menu;
        frame.setOnClickPendingIntent(which, menu);
        frame.setContentDescription(which, "This widget\u2019s settings");
    }

    /** A coloured rail whose fill follows the given image level. */
    static void rail(RemoteViews frame, WidgetPaint paint, int level) {
        frame.setViewVisibility(R.id.widget_rail, VISIBLE);
        paint.tint(frame, R.id.widget_rail_track, c -> c.glass);
        paint.tint(frame, R.id.widget_rail_fill, c -> c.on);
        // The level is passed to the fill image unchanged; how much it fills depends on that
        // drawable.
        frame.setInt(R.id.widget_rail_fill, "setImageLevel", level);
    }

    /** The band at the widget's foot, with its words and its action. */
    static void bar(RemoteViews frame, WidgetPaint paint, String words, PendingIntent go) {
        frame.setViewVisibility(R.id.widget_bar, VISIBLE);
        paint.tint(frame, R.id.widget_bar_well, c -> c.muted);
        paint.tint(frame, R.id.widget_bar_plus, c -> c.on);
        paint.text(frame, R.id.widget_bar_words, c -> c.on);
        frame.setTextViewText(R.id.widget_bar_words, words);
        frame.setOnClickPendingIntent(R.id.widget_bar, go);
        frame.setContentDescription(R.id.widget_bar, words);
    }

    /** A clickable label in the card's corner. */
    static void corner(RemoteViews frame, String words, PendingIntent action) {
        // The padding stays as cornerEnd last set it: narrow by default, wide once big() has run.
        frame.setViewVisibility(R.id.widget_corner, VISIBLE);
        frame.setTextViewText(R.id.widget_corner, words);
        frame.setOnClickPendingIntent(R.id.widget_corner, action);
    }

    /** A big plus button filling the face. */
    static void big(RemoteViews frame, WidgetPaint paint, String words, PendingIntent go) {
        frame.setViewVisibility(R.id.widget_big, VISIBLE);
        // Widens the corner's end padding to 52 dp so the corner label clears the big button.
        cornerEnd(frame, true);
        paint.tint(frame, R.id.widget_big_well, c -> c.on);
        // The plus takes the face colour so it shows against a well painted in the text colour.
        paint.tint(frame, R.id.widget_big_plus, c -> c.fill);
        frame.setOnClickPendingIntent(R.id.widget_big, go);
        frame.setContentDescription(R.id.widget_big, words);
    }

    /** Appends one message-bubble row to {@code widget_content}. */
    static void message(Context context, RemoteViews frame, WidgetPaint paint, Message m) {
        RemoteViews bubble = paint.views(context, R.layout.widget_message);
        paint.text(bubble, R.id.message_words, c -> c.on);
        paint.text(bubble, R.id.message_meta, c -> c.on);
        bubble.setTextViewText(R.id.message_words, m.words);

        // A null or empty meta hides its line.
        boolean meta = m.meta != null && !m.meta.isEmpty();
        bubble.setViewVisibility(R.id.message_meta, meta ? VISIBLE : GONE);
        if (meta) bubble.setTextViewText(R.id.message_meta, m.meta);
        bubble.setViewVisibility(R.id.message_lock, m.lock ? VISIBLE : GONE);
        if (m.lock) paint.tint(bubble, R.id.message_lock, c -> c.on);

        // The button only carries words; tapping it acts through the bubble's press.
        boolean button = m.button != null;
        bubble.setViewVisibility(R.id.message_button, button ? VISIBLE : GONE);
        if (button) {
            paint.tint(bubble, R.id.message_button_well, c -> c.tint);
            paint.text(bubble, R.id.message_button_words, c -> c.on);
            bubble.setTextViewText(R.id.message_button_words, m.button);
        }

        // An image in one of two sizes, or none when brae is 0.
        boolean mark = m.brae != 0;
        bubble.setViewVisibility(R.id.message_brae,
                mark && !m.braeSmall ? VISIBLE : GONE);
        bubble.setViewVisibility(R.id.message_brae_small,
                mark && m.braeSmall ? VISIBLE : GONE);
        // Only the visible image slot gets the resource.
        if (mark) bubble.setImageViewResource(
                m.braeSmall ? R.id.message_brae_small : R.id.message_brae, m.brae);

        // Without a press intent the bubble is not clickable.
        if (m.press != null) {
            bubble.setOnClickPendingIntent(R.id.message, m.press);
        }
        // Rows appear in the order this method is called.
        frame.addView(R.id.widget_content, bubble);
    }

    /** The frame with one bubble saying the feature is off and its data kept. */
    static RemoteViews appOff(Context context, WidgetPaint paint, int glyph, String name,
                              int id, PendingIntent go) {
        RemoteViews frame = frame(context, paint);
        // Name serves as the thing here, so the header reads "Open X: X"; there is no count and no
        // view-all button.
        header(frame, glyph, name, null, false, go, null,
                SnodWidgetProvider.settings(context, id), name);
        Message off = new Message();
        // For example, "Tasks" becomes "Tasks is off".
        off.words = WidgetKind.offWords(name);
        off.meta = WidgetKind.OFF_KEPT;
        off.button = WidgetKind.OPEN_SNOD;
        off.press = go;
        message(context, frame, paint, off);
        return frame;
    }

    /** The message a widget shows when it has nothing of its own to show. */
    static RemoteViews blocked(Context context, WidgetPaint paint, WidgetKind kind,
                               int glyph, String name, int id,
                               WidgetDatabase.State state, boolean locked) {
        // Uses the kind's own locked line.
        return blocked(context, paint, kind, glyph, name, id, state, locked, kind.locked());
    }

    /** The blocked bubble with its locked line chosen by the caller. */
    static RemoteViews blocked(Context context, WidgetPaint paint, WidgetKind kind,
                               int glyph, String name, int id,
                               WidgetDatabase.State state, boolean locked, String words) {
        RemoteViews frame = frame(context, paint);
        // Both the header and the bubble open the app at "/".
        PendingIntent home = SnodWidgetProvider.open(context, "/");
        header(frame, glyph, name, null, false, home, null,
                SnodWidgetProvider.settings(context, id), "Snod");
        Message m = new Message();
        m.press = home;
        // Locked wins over any database state. Signed out and no database also get an "Open Snod"
        // button; any other state shows the kind's plain needs-app line.
        if (locked) {
            m.words = words;
            m.lock = true;
        } else if (state == WidgetDatabase.State.SIGNED_OUT
                || state == WidgetDatabase.State.NO_DATABASE) {
            m.words = state == WidgetDatabase.State.SIGNED_OUT
                    ? WidgetKind.SIGNED_OUT : WidgetKind.NO_DATABASE;
            m.button = WidgetKind.OPEN_SNOD;
        } else {
            m.words = kind.needsApp();
        }
        message(context, frame, paint, m);
        return frame;
    }

    /** What a message says, and the image it carries. */
    static final class Message {
        String words;
        String meta;
        String button;
        boolean lock;
        int brae;
        boolean braeSmall;
        PendingIntent press;
    }

    /** Slots hidden until a widget asks for them. */
    private static final int[] OPTIONAL = {
            R.id.widget_rail, R.id.widget_bar, R.id.widget_corner,
            R.id.widget_big, R.id.widget_count,
            R.id.widget_list, R.id.widget_board_lists
    };
}

/*
 * Draws a one-tap quick-add widget. prepare settles which app the widget targets and the path it
 * opens, once per update. The returned Drawing builds the views for each reported size from those
 * captured values. The colour, glyph, label and tap target all follow that one resolved app.
 */
package app.privimex.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import app.privimex.android.R;

import java.util.Calendar;

public class QuickAddWidgetProvider extends SnodWidgetProvider {

    @Override
    WidgetKind kind() {
        return WidgetKind.QUICKADD;
    }

    @Override
    Drawing prepare(Context context, int widgetId, WidgetPrefs.Options choice,
                    boolean locked, Calendar today) {
        // Any option value not in QuickAddRules.APPS falls back to TASKS, so the glyph, colour,
        // words and path always describe the same app.
        String app = QuickAddRules.APPS.contains(choice.get("app"))
                ? choice.get("app")
                : QuickAddRules.TASKS;
        // Built once in prepare from today's ISO day, so every size the Drawing builds opens the
        // same day.
        String path = QuickAddRules.pathOf(app, TasksWidgetRules.isoDay(today));
        return new Drawing() {
            public RemoteViews build(int width, int height) {
                // The app's colour is given as both the chosen colour and the fallback.
                WidgetPaint paint = new WidgetPaint(context, QuickAddRules.colourOf(app),
                        QuickAddRules.colourOf(app));
                RemoteViews views = paint.views(context, R.layout.widget_quick_add);

                paint.tint(views, R.id.qa_edge, tone -> tone.edge);
                paint.tint(views, R.id.qa_bg, tone -> tone.fill);
                views.setImageViewResource(R.id.qa_glyph, glyphOf(app));
                paint.tint(views, R.id.qa_glyph, tone -> tone.on);
                paint.tint(views, R.id.qa_badge_well, tone -> tone.on);
                paint.tint(views, R.id.qa_badge_plus, tone -> tone.fill);
                // The label shows only from 110 dp wide; at 100 dp the widget keeps just the glyph
                // and plus badge.
                boolean wide = width >= 110;
                views.setViewVisibility(R.id.qa_words, wide ? View.VISIBLE : View.GONE);
                views.setTextViewText(R.id.qa_words, QuickAddRules.wordsOf(app));
                paint.text(views, R.id.qa_words, tone -> tone.on);
                views.setOnClickPendingIntent(R.id.qa_press, open(context, path));
                views.setContentDescription(R.id.qa_press,
                        QuickAddRules.wordsOf(app) + " in Snod");
                return views;
            }

            public String log() {
                return "app=" + app;
            }
        };
    }

    /**
     * Anything other than calendar or notes, tasks included, gets the tasks glyph.
     */
    private static int glyphOf(String app) {
        if (QuickAddRules.CALENDAR.equals(app)) return R.drawable.widget_glyph_calendar;
        if (QuickAddRules.NOTES.equals(app)) return R.drawable.widget_glyph_notes;
        return R.drawable.widget_glyph_tasks;
    }
}

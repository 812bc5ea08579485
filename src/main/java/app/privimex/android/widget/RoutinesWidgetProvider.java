/*
 * Renders the routines widget from one database read taken in prepare. The list shows today's
 * routines or only the started ones, as the show option chooses; on wider layouts a run under way
 * takes over instead. RoutinesDrawing's constructor derives the list, run, clock style, paint and
 * look once. build then picks a face by checking, in order: locked, app off, a read that isn't
 * READY, a summary that doesn't cover today, the run face, the empty message, the card, and
 * finally fitted rows. The row builder is shared by the list, the card and the rows under a run,
 * and RoutinesRules supplies the words and the fitting.
 */
package app.privimex.android.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import app.privimex.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Routines widget: a list whose check box is a play button, or the run under way. */
public class RoutinesWidgetProvider extends SnodWidgetProvider {

    @Override
    WidgetKind kind() {
        return WidgetKind.ROUTINES;
    }

    @Override
    int glyph() {
        return R.drawable.widget_glyph_routines;
    }

    @Override
    Drawing prepare(Context context, int widgetId, WidgetPrefs.Options choice,
                    boolean locked, Calendar today) {
        // Locked or with the app off, the database isn't read, and an empty READY read is used
        // instead.
        boolean appOff = WidgetPrefs.appOff(context, WidgetPrefs.APP_ROUTINES);
        WidgetDatabase.CalendarRead read =
                locked || appOff
                ? WidgetDatabase.CalendarRead.only(WidgetDatabase.State.READY)
                : WidgetDatabase.calendar(context);
        // today goes in as the ISO day string, the form summary.covers and routinesOn are given.
        return new RoutinesDrawing(context, widgetId, choice, locked, read,
                TasksWidgetRules.isoDay(today));
    }

    /**
     * The id is URI-encoded so characters like & or = in it can't break the query that runPath
     * appends to.
     */
    static String routinePath(String routineId) {
        return "/app/rituals/?routine=" + Uri.encode(routineId);
    }

    /**
     * Example: id "a b" with occurrence 3 gives /app/rituals/?routine=a%20b&run=1&occurrence=3.
     * The occurrence is appended without encoding, and left out when null.
     */
    static String runPath(WidgetSummary.Routine routine) {
        return routinePath(routine.id) + "&run=1"
                + (routine.occurrence != null ? "&occurrence=" + routine.occurrence : "");
    }

    /**
     * Holds everything one update needs, derived in the constructor, so build can be called for
     * several sizes without deriving the list or run again.
     */
    private static final class RoutinesDrawing implements Drawing {
        final Context context;
        final int widgetId;
        final WidgetPrefs.Options choice;
        final boolean locked;
        final WidgetDatabase.CalendarRead read;
        final String today;
        /**
         * False when the summary doesn't include today; the list is then emptied, the run dropped,
         * and build shows the stale message.
         */
        final boolean covers;
        final boolean twelveHour;
        final boolean progress;
        final List<WidgetSummary.Routine> routines;
        final WidgetSummary.Run run;
        /**
         * Handed to emptyWords as "opened": while false, an empty list reads Loading… rather than
         * saying nothing is scheduled.
         */
        final boolean routinesIn;

        final WidgetPaint paint;
        final String look;

        RoutinesDrawing(Context context, int widgetId, WidgetPrefs.Options choice,
                        boolean locked, WidgetDatabase.CalendarRead read, String today) {
            this.context = context;
            this.widgetId = widgetId;
            this.choice = choice;
            this.locked = locked;
            this.read = read;
            this.today = today;

            WidgetSummary.Summary summary = read.summary;
            covers = summary.covers(today);
            // Twelve-hour times only when meta exists and its clock is exactly "12h"; anything
            // else, null included, gives 24-hour times.
            twelveHour = summary.meta != null && "12h".equals(summary.meta.clock);
            progress = RoutinesRules.SHOW_PROGRESS.equals(choice.get("show"));
            // In progress mode the list is summary.started as it stands; otherwise it is the
            // routines on today.
            routines = !covers
                    ? new ArrayList<WidgetSummary.Routine>()
                    : progress ? summary.started : summary.routinesOn(today);
            run = covers ? summary.run : null;
            routinesIn = summary.routinesIn;
            paint = new WidgetPaint(context, choice.colour(), RoutinesRules.DEFAULT_COLOUR);
            paint.textStep = choice.get("size");
            // The look option is resolved against the read's usual look.
            look = WidgetLooks.lookOf(choice.get("look"), read.usualLook);
        }

        public String log() {
            return "state=" + read.state
                    + " routines=" + routines.size()
                    + " run=" + (run != null)
                    + " covers=" + covers
                    + " look=" + look
                    + " query_ms=" + read.queryMs;
        }

        public RemoteViews build(int widthDp, int heightDp) {
            // CARD and NARROW count as compact: the header shrinks, the figure is dropped and the
            // run face is never used.
            TasksWidgetRules.Layout layout = TasksWidgetRules.layoutOf(widthDp, heightDp);
            boolean compact = layout == TasksWidgetRules.Layout.CARD
                    || layout == TasksWidgetRules.Layout.NARROW;

            // Order matters: the lock wins, then the app setting, which is read again here, so a
            // change since prepare still shows, then any state other than READY.
            if (locked) {
                return WidgetFrame.blocked(context, paint, WidgetKind.ROUTINES, R.drawable.widget_glyph_routines, RoutinesRules.NAME, widgetId, read.state, true);
            }
            if (WidgetPrefs.appOff(context, WidgetPrefs.APP_ROUTINES)) {
                return WidgetFrame.appOff(context, paint,
                        R.drawable.widget_glyph_routines, RoutinesRules.NAME,
                        widgetId, open(context, "/app/rituals/"));
            }
            if (read.state != WidgetDatabase.State.READY) {
                return WidgetFrame.blocked(context, paint, WidgetKind.ROUTINES, R.drawable.widget_glyph_routines, RoutinesRules.NAME, widgetId, read.state, false);
            }

            RemoteViews views = WidgetFrame.frame(context, paint);
            PendingIntent setting = settings(context, widgetId);
            PendingIntent opens = open(context, "/app/rituals/");

            if (!covers) {
                // The stale face keeps a header with the plain name and no figure, so the widget
                // still opens the app and its settings.
                WidgetFrame.header(views, R.drawable.widget_glyph_routines, RoutinesRules.NAME, null, compact, opens, opens, setting, RoutinesRules.NAME);
                return message(views, CalendarWidgetRules.STALE, opens);
            }

            // A run under way takes over the wider layouts.
            if (run != null && !compact && !progress) {
                // The in-progress list never switches to the run face, even with a run under way.
                return runFace(views, layout, widthDp, heightDp, setting, opens);
            }

            // The done figure shows only on a wide today list that has routines.
            String figure = (compact || routines.isEmpty() || progress)
                    ? null
                    : RoutinesRules.figure(routines);
            WidgetFrame.header(views, R.drawable.widget_glyph_routines,
                    choice.named(compact
                            ? RoutinesRules.NAME
                            : progress ? RoutinesRules.IN_PROGRESS : RoutinesRules.TODAY),
                    figure, compact, opens, opens, setting, RoutinesRules.NAME);

            if (routines.isEmpty()) {
                return message(views,
                        RoutinesRules.emptyWords(routinesIn, progress), opens);
            }
            // Only the today list uses the card; the in-progress list on a CARD layout falls
            // through to plain rows.
            if (layout == TasksWidgetRules.Layout.CARD && !progress) {
                return card(views, opens);
            }

            // The day's rail shows on the large layout, not for the in-progress list.
            boolean rail = layout == TasksWidgetRules.Layout.LARGE && !progress;
            if (rail) {
                // Example: five routines, one skipped, two done gives 2 of 4, a fraction of 0.5
                // and a rail level of 5000.
                WidgetFrame.rail(views, paint, RoutinesRules.railLevel(doneFraction()));
            }

            // The row room is measured with the rail taken into account when it shows.
            rows(views, routines, TasksWidgetRules.roomForRows(heightDp, rail, false), opens);
            return views;
        }

        /** Fraction of the routines not skipped that are done. */
        private float doneFraction() {
            // Skipped routines count toward neither n nor done; with none left, 0 is returned
            // instead of dividing by zero.
            int n = 0, done = 0;
            for (WidgetSummary.Routine routine : routines) {
                if ("skipped".equals(routine.status)) continue;
                n++;
                if (routine.done()) done++;
            }
            return n == 0 ? 0f : (float) done / n;
        }


        private RemoteViews message(RemoteViews views, String text, PendingIntent tap) {
            WidgetFrame.Message message = new WidgetFrame.Message();
            message.words = text;
            message.press = tap;
            WidgetFrame.message(context, views, paint, message);
            return views;
        }

        private void rows(RemoteViews views, List<WidgetSummary.Routine> list,
                            int roomDp, PendingIntent opens) {
            // Started routines carry a progress rail and take 60 dp; the others take 52 dp.
            int[] heights = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
                heights[i] = list.get(i).started()
                        ? RoutinesRules.ROW_RAIL_DP
                        : RoutinesRules.ROW_DP;
            }
            // Example: heights 52, 60, 52 in 170 dp fit all three (52, then 114, then 168 with the
            // 2 dp gaps), giving {3, 0}. In 150 dp only two fit, so the count is redone in 150 −
            // 44 = 106 dp, giving {1, 2} and a more line.
            int[] fitted = RoutinesRules.fit(heights, roomDp);
            for (int i = 0; i < fitted[0]; i++) {
                // The last drawn row is marked as last, so the look can leave its ruled line off.
                views.addView(R.id.widget_content, row(list.get(i), i, i == fitted[0] - 1, false));
            }
            if (fitted[1] > 0) {
                // The corner line counts only the rows left out.
                WidgetFrame.corner(views, TasksWidgetRules.moreLine(fitted[1]), opens);
            }
        }

        /** Card: how many are done, then one routine. */
        private RemoteViews card(RemoteViews views, PendingIntent opens) {
            RemoteViews card = paint.views(context, R.layout.widget_task_card);
            paint.text(card, R.id.card_figure, tone -> tone.on);
            paint.text(card, R.id.card_label, tone -> tone.on);
            // Skipped routines are left out of both counts, the same rule doneFraction uses.
            // Example: three done of four not skipped shows 3 and "of 4 done".
            int total = 0;
            int done = 0;
            for (WidgetSummary.Routine routine : routines) {
                if ("skipped".equals(routine.status)) continue;
                total++;
                if (routine.done()) done++;
            }
            card.setTextViewText(R.id.card_figure, String.valueOf(done));
            card.setTextViewText(R.id.card_label, "of " + total + " done");
            card.setViewVisibility(R.id.card_meta, View.GONE);
            card.setOnClickPendingIntent(R.id.card_count, opens);
            card.setContentDescription(R.id.card_count,
                    RoutinesRules.figure(routines) + ". Open Routines");

            // Takes the next routine if there is one, else the first. It is null only for an empty
            // list, which build has already sent to the message.
            WidgetSummary.Routine one = RoutinesRules.cardRoutine(routines);
            // Card rows allow a two-line name, use cardMeta and never show a progress bar.
            if (one != null) card.addView(R.id.card_rows, row(one, 0, true, true));
            views.addView(R.id.widget_content, card);
            return views;
        }

        private RemoteViews runFace(RemoteViews views, TasksWidgetRules.Layout layout,
                                    int widthDp, int heightDp,
                                    PendingIntent setting, PendingIntent opens) {
            // The header and the run box open the routine page; the resume button below opens
            // run.path.
            PendingIntent resume = open(context, routinePath(run.id));
            // Example: at 300 dp wide there are 180 dp of room; a name measured at 80 dp keeps 56.
            // A full count measured at 90 dp needs 90 + 8 + 56 = 154 ≤ 180 and is used. If no
            // shortening fits, null leaves the header with no count.
            String count = RoutinesRules.runCount(run.done, run.partial, run.total,
                    widthDp, WidgetText.widthDp(context, run.name, paint.sp(13), true),
                    text -> WidgetText.widthDp(context, text, paint.sp(13), false));
            WidgetFrame.header(views, R.drawable.widget_glyph_routines, run.name, count, false, resume, opens, setting, RoutinesRules.NAME);
            WidgetFrame.rail(views, paint, RoutinesRules.railLevel(run.fraction));

            RemoteViews left = paint.views(context, R.layout.widget_routine_run);
            paint.tint(left, R.id.run_box_well, tone -> tone.tint);
            for (int id : new int[] { R.id.run_label, R.id.run_activity, R.id.run_next }) {
                paint.text(left, id, tone -> tone.on);
            }
            // With no current activity the box shows the checklist hint and never a next line.
            boolean none = run.currentIndex <= 0 || run.currentName == null;
            left.setTextViewText(R.id.run_label,
                    none ? RoutinesRules.CURRENT
                            : RoutinesRules.currentLine(run.currentIndex, run.total));
            left.setTextViewText(R.id.run_activity,
                    none ? RoutinesRules.CHECKLIST
                            : RoutinesRules.activityLine(run.currentName, run.currentDetail));
            // nextLine returns null for a missing or empty name, and that hides the next line.
            String next = none ? null : RoutinesRules.nextLine(run.next);
            left.setViewVisibility(R.id.run_next,
                    next != null ? View.VISIBLE : View.GONE);
            if (next != null) left.setTextViewText(R.id.run_next, next);
            left.setOnClickPendingIntent(R.id.run_box, resume);
            // The spoken label repeats what the box shows, with any next line added.
            left.setContentDescription(R.id.run_box,
                    (none ? RoutinesRules.CHECKLIST
                            : RoutinesRules.currentLine(run.currentIndex, run.total)
                                    + ": "
                                    + RoutinesRules.activityLine(run.currentName, run.currentDetail)
                                    + (next != null ? ". " + next : ""))
                            + ". Open in Snod");

            paint.tint(left, R.id.run_resume_well, tone -> tone.on);
            paint.tint(left, R.id.run_resume_icon, tone -> tone.fill);
            paint.text(left, R.id.run_resume_words, tone -> tone.fill);
            left.setTextViewText(R.id.run_resume_words, RoutinesRules.RESUME);
            left.setOnClickPendingIntent(R.id.run_resume, open(context, run.path));
            left.setContentDescription(R.id.run_resume, RoutinesRules.RESUME + ": " + run.name);
            views.addView(R.id.widget_content, left);

            // Extra rows go under the run box only on the large layout.
            if (layout == TasksWidgetRules.Layout.LARGE && !routines.isEmpty()) {
                // Room left under the run box.
                int room = TasksWidgetRules.roomForRows(heightDp, true, false) - 148;
                // Rows are added only if at least one plain 52 dp row fits in what's left.
                if (room >= RoutinesRules.ROW_DP) rows(views, routines, room, opens);
            }
            return views;
        }

        private RemoteViews row(WidgetSummary.Routine routine, int position,
                                boolean lastInList, boolean forCard) {
            RemoteViews rowViews = paint.views(context, R.layout.widget_routine_row);

            // The well depends on the row's position, so a look can vary it from row to row.
            WidgetLooks.Well well = WidgetLooks.wellOf(look, position);
            // The ruled line under the row, as the look decides.
            boolean underline = WidgetLooks.lineUnder(look, lastInList);
            rowViews.setViewVisibility(R.id.routine_line,
                    underline ? View.VISIBLE : View.INVISIBLE);
            if (underline) {
                paint.tint(rowViews, R.id.routine_line, tone -> tone.lookLine);
            }
            // The well also shows when the look draws no well but does underline; it is then
            // tinted with the fill tone.
            boolean shows = well != WidgetLooks.Well.NONE || underline;
            rowViews.setViewVisibility(R.id.routine_well,
                    shows ? View.VISIBLE : View.INVISIBLE);
            // The well tint is chosen only while it shows.
            if (well == WidgetLooks.Well.NONE) {
                if (underline) paint.tint(rowViews, R.id.routine_well, tone -> tone.fill);
            } else {
                paint.tint(rowViews, R.id.routine_well,
                        well == WidgetLooks.Well.TINT ? (tone -> tone.tint) : (tone -> tone.muted));
            }

            String colour = routine.colour != null ? routine.colour : RoutinesRules.DEFAULT_COLOUR;
            // When lostOnStone is true for the colour, the ring is hidden and the dot is tinted
            // with the on tone instead of the routine's colour.
            boolean hollow = paint.lostOnStone(colour);
            rowViews.setViewVisibility(R.id.routine_dot_ring,
                    hollow ? View.INVISIBLE : View.VISIBLE);
            if (hollow) {
                paint.tint(rowViews, R.id.routine_dot_fill, tone -> tone.on);
            } else {
                paint.tint(rowViews, R.id.routine_dot_ring, tone -> tone.on);
                paint.mark(rowViews, R.id.routine_dot_fill, colour);
            }

            rowViews.setTextViewText(R.id.routine_name, routine.name);
            paint.text(rowViews, R.id.routine_name, tone -> tone.on);
            // List rows keep the name on one line so row heights stay at the 52 and 60 dp fit
            // assumes; the card allows two lines.
            rowViews.setBoolean(R.id.routine_name, "setSingleLine", !forCard);
            rowViews.setInt(R.id.routine_name, "setMaxLines", forCard ? 2 : 1);

            String meta = forCard
                    ? RoutinesRules.cardMeta(routine, twelveHour)
                    : RoutinesRules.rowMeta(routine, twelveHour);
            rowViews.setTextViewText(R.id.routine_meta, meta);
            paint.text(rowViews, R.id.routine_meta, tone -> tone.on);

            // A done routine swaps the play icon for the ring, dot and check.
            boolean done = routine.done();
            rowViews.setViewVisibility(R.id.routine_play_icon, done ? View.GONE : View.VISIBLE);
            rowViews.setViewVisibility(R.id.routine_done_ring, done ? View.VISIBLE : View.GONE);
            rowViews.setViewVisibility(R.id.routine_done_dot, done ? View.VISIBLE : View.GONE);
            rowViews.setViewVisibility(R.id.routine_done_check, done ? View.VISIBLE : View.GONE);
            if (done) {
                paint.tint(rowViews, R.id.routine_done_ring, tone -> tone.on);
                paint.tint(rowViews, R.id.routine_done_dot, tone -> tone.done);
                paint.tint(rowViews, R.id.routine_done_check, tone -> tone.doneOn);
                // Once done, the button opens the routine instead of starting a run.
                rowViews.setOnClickPendingIntent(R.id.routine_play, open(context, routinePath(routine.id)));
                rowViews.setContentDescription(R.id.routine_play, "Done: " + routine.name + ". Open in Snod");
            } else {
                paint.tint(rowViews, R.id.routine_play_icon, tone -> tone.on);
                // Not done: the button starts a run through runPath, including the occurrence when
                // known.
                rowViews.setOnClickPendingIntent(R.id.routine_play, open(context, runPath(routine)));
                rowViews.setContentDescription(R.id.routine_play, RoutinesRules.playLabel(routine));
            }

            // Only started routines show a progress bar, and not on the card.
            boolean bar = routine.started() && !forCard;
            rowViews.setViewVisibility(R.id.routine_rail, bar ? View.VISIBLE : View.GONE);
            if (bar) {
                paint.tint(rowViews, R.id.routine_rail_track, tone -> tone.glass);
                paint.tint(rowViews, R.id.routine_rail_fill, tone -> tone.on);
                rowViews.setInt(R.id.routine_rail_fill, "setImageLevel",
                        RoutinesRules.railLevel(routine.progress));
            }

            // The row itself always opens the routine page, whether the routine is done or not.
            rowViews.setOnClickPendingIntent(R.id.routine_row, open(context, routinePath(routine.id)));
            rowViews.setContentDescription(R.id.routine_row,
                    routine.name + ", " + meta + ". Open in Snod");
            return rowViews;
        }
    }
}

/*
 * Builds the focus-timer widget's views from one database read taken at a single instant.
 * `prepare` does the read, or skips it for a locked widget, and hands it to a `FocusDrawing`. Its
 * constructor works out everything the repaint needs once: the running round, the next planned
 * round, any done round, today's totals, the paint and the deep-link query. `build` then chooses
 * the blocked frame, the done prompt, or the ring face with its side buttons. `redrawAt` and
 * `onTimeAt` report the next timed repaint and the running round's end, both from the same fields.
 */
package app.privimex.android.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import app.privimex.android.R;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The focus-timer widget: a face for a running round, a paused round or the
 * next planned round, plus the done-round prompt that replaces it once a
 * round finishes.
 *
 * <p>The running round counts down on its own in a {@code Chronometer}, and
 * {@link FocusDrawing#onTimeAt} reports the round's wall-clock end.</p>
 */
public class FocusWidgetProvider extends SnodWidgetProvider {

    @Override WidgetKind kind() { return WidgetKind.FOCUS; }

    /** The path the widget opens in the app. */
    static final String HOME = "/dashboard/";

    /**
     * The same drawable is passed again to the header and to both blocked frames in `build`.
     */
    @Override int glyph() { return R.drawable.widget_ic_timer; }

    @Override
    Drawing prepare(Context context, int widgetId, WidgetPrefs.Options options,
                    boolean locked, Calendar at) {
        // Read once, so the database read, the drawing and every derived time share one instant.
        long now = at.getTimeInMillis();
        // A locked widget reads nothing from the database; it gets an empty read in the READY
        // state, and build draws the blocked frame for it anyway.
        WidgetDatabase.FocusRead read = locked
                ? WidgetDatabase.FocusRead.only(WidgetDatabase.State.READY)
                : WidgetDatabase.focus(context, now, at.getTimeZone());
        // The zone travels with `now` so that `nextRound` and `todayTotals` judge days in the same
        // zone as the read.
        return new FocusDrawing(context, widgetId, options, locked, read, now,
                at.getTimeZone());
    }

    /** One repaint of the focus widget. */
    private static final class FocusDrawing implements Drawing {
        private final Context context;
        private final int widgetId;
        private final boolean locked;
        private final WidgetDatabase.FocusRead read;
        /** The widget's own settings as a query, appended to deep links. */
        private final String ownQuery;
        /**
         * Null when nothing is running; most branches in `build`, `face` and `side` test this.
         */
        private final FocusRules.Round round;
        /**
         * The round offered next. It sets the still time and the caption whenever `round` is null.
         */
        private final FocusRules.Planned next;
        /**
         * Non-null only when the read carried a done title; `build` then shows the done prompt in
         * non-card layouts.
         */
        private final FocusRules.Round done;
        /**
         * Both slots feed `todayLine`, and slot 0 is also logged as `today`.
         */
        private final int[] today;
        private final WidgetPaint paint;
        private final String look;
        /** The system font scale times the widget's own text step. */
        private final float textScale;
        private final String title;
        /** Right now, on the wall clock. */
        private final long now;
        /** The same instant on {@code elapsedRealtime} (monotonic, unlike now). */
        private final long real;

        FocusDrawing(Context context, int widgetId, WidgetPrefs.Options options,
                     boolean locked, WidgetDatabase.FocusRead read, long now,
                     TimeZone zone) {
            this.context = context;
            this.widgetId = widgetId;
            this.locked = locked;
            this.read = read;
            this.now = now;
            // Shifts the current `elapsedRealtime` back by however long ago `now` was taken. If
            // `now` is 300 ms old, `real` is 300 ms before the current monotonic time, so `real`
            // and `now` name the same instant on two clocks. Chronometer bases need the monotonic
            // one.
            this.real = SystemClock.elapsedRealtime() - (System.currentTimeMillis() - now);
            List<FocusRules.Round> rounds = read.rounds;
            this.round = FocusRules.running(rounds);
            // The widget's own values, with the in-force settings alongside.
            String preset = options.get("rounds");
            // The preset and the work, rest and long-break options, with the in-force settings
            // from the read passed alongside.
            FocusRules.Settings own = FocusRules.own(preset, options.get("work"),
                    options.get("rest"), options.get("longbreak"), read.settings);
            // Built from the same `own` settings that plan the next round, so every deep link
            // carries what the face shows.
            ownQuery = FocusRules.ownQuery(preset, own);
            this.next = FocusRules.nextRound(rounds, own, now, zone);
            // `roundDone` is only asked when the read found a done title, and it is given whatever
            // the preferences record as already answered.
            this.done = read.doneTitle != null
                    ? FocusRules.roundDone(read.rounds, now, WidgetPrefs.focusAnswered(context))
                    : null;
            this.today = FocusRules.todayTotals(rounds, now, zone);
            this.paint = new WidgetPaint(context, options.colour(), FocusRules.DEFAULT_COLOUR);
            // The widget's own text-size step.
            paint.textStep = options.get("size");
            this.look = WidgetLooks.lookOf(options.get("look"), read.usualLook);
            // Scales the font scale by the widget's own step ratio. A font scale of 1.3 with
            // `paint.sp(16)` returning 20 gives 1.3 × 1.25 = 1.625, which `plan` uses to judge
            // what fits.
            this.textScale = context.getResources().getConfiguration().fontScale
                    * paint.sp(16) / 16f;
            // A title the user gave the widget, else "Focus timer".
            this.title = options.named(FocusRules.NAME);
        }

        @Override
        public String log() {
            // Paused is tested before break, so a paused break round logs as "paused".
            String roundState = round == null ? "none"
                    : round.paused() ? "paused" : round.isBreak ? "break" : "focus";
            return "state=" + read.state
                    + " round=" + roundState
                    + " offer=" + (next.isBreak ? (next.longBreak ? "long-break" : "break") : "focus")
                    + " rounds=" + read.rounds.size()
                    + " today=" + today[0]
                    + " task=" + (read.taskTitle != null)
                    + " done=" + (done != null)
                    + " look=" + look
                    + " query_ms=" + read.queryMs;
        }

        @Override
        public long redrawAt() {
            // Locked and not-ready widgets show the blocked frame, which has nothing timed to
            // redraw.
            if (locked || read.state != WidgetDatabase.State.READY) return 0L;
            // While a round exists, the next redraw comes from its ring; otherwise it comes from
            // when the current offer ends.
            if (round != null) return FocusRules.ringRedrawAt(round, now);
            return FocusRules.offerEndsAt(read.rounds, next);
        }

        /** The wall-clock instant the running round runs out. */
        @Override
        public long onTimeAt() {
            // Returns 0 under the same conditions as `redrawAt`; otherwise `endAt` receives
            // `round` even when it is null.
            if (locked || read.state != WidgetDatabase.State.READY) return 0L;
            // Locked and not-ready widgets are excluded here, as in redrawAt.
            return FocusRules.endAt(round, now);
        }

        @Override
        public RemoteViews build(int width, int height) {
            // Worked out before the locked checks, though only the face path uses it: it picks the
            // header form and suppresses the done prompt.
            boolean card = TasksWidgetRules.layoutOf(width, height)
                    == TasksWidgetRules.Layout.CARD;
            // Locked is tested before state, so a locked widget, whose read is always READY, still
            // gets the blocked frame, with the flag set to true.
            if (locked) return WidgetFrame.blocked(context, paint, WidgetKind.FOCUS,
                    R.drawable.widget_ic_timer, FocusRules.NAME, widgetId, read.state, true);
            // A readable but not-ready state gets the same blocked frame with the flag set to
            // false.
            if (read.state != WidgetDatabase.State.READY) return WidgetFrame.blocked(context,
                    paint, WidgetKind.FOCUS, R.drawable.widget_ic_timer,
                    FocusRules.NAME, widgetId, read.state, false);

            RemoteViews root = WidgetFrame.frame(context, paint);
            // One intent serves both header targets and, later, the ring face.
            PendingIntent openApp = SnodWidgetProvider.open(context, HOME);
            WidgetFrame.header(root, R.drawable.widget_ic_timer,
                    FocusRules.headerName(title, card), null, card,
                    openApp, openApp, SnodWidgetProvider.settings(context, widgetId), FocusRules.NAME);

            // The done prompt replaces the whole body, but only outside the card layout; a card
            // falls through to the normal face.
            if (done != null && !card) {
                root.addView(R.id.widget_content, doneFace());
                return root;
            }

            String primary = FocusRules.primary(round, next);
            String skip = FocusRules.skip(round, next);
            // Counts the secondary buttons `plan` must fit: reset needs a round and skip needs
            // skip text. A running round that can be skipped gives 2.
            int actions = (round != null ? 1 : 0) + (skip != null ? 1 : 0);
            String todayLine = FocusRules.todayLine(today[0], today[1]);
            FocusRules.Plan plan = FocusRules.plan(width, height, textScale,
                    read.taskTitle != null, primary, actions, todayLine);
            // Where a start offer's words don't fit, try the plain "Start".
            String primaryText = primary;
            // The first plan left no room for words on a start offer, so plan again with the short
            // label. The retry is adopted only if its words fit; otherwise the first plan stays
            // and the words are hidden. `primary` stays the full text for the content description.
            if (!plan.words && FocusRules.isStart(primary)) {
                FocusRules.Plan icon = FocusRules.plan(width, height, textScale,
                        read.taskTitle != null, FocusRules.START_SHORT, actions, todayLine);
                if (icon.words) {
                    plan = icon;
                    primaryText = FocusRules.START_SHORT;
                }
            }

            // The plan's arrangement picks between the row and the column layout; `face` and
            // `side` then fill the same view ids in either.
            RemoteViews body = paint.views(context,
                    plan.arrangement == FocusRules.Arrangement.ROW
                            ? R.layout.widget_focus_row : R.layout.widget_focus_column);
            face(body, plan, openApp);
            side(body, plan, primary, primaryText, skip, todayLine, openApp);

            root.addView(R.id.widget_content, body);
            return root;
        }

        // ── the face: the ring and its time ────────────────────────────────

        private void face(RemoteViews body, FocusRules.Plan plan,
                          PendingIntent openApp) {
            // INVISIBLE rather than GONE keeps the ring's space in the layout when the plan gives
            // it no size.
            boolean ringed = plan.ring > 0;
            body.setViewVisibility(R.id.focus_ring_track,
                    ringed ? View.VISIBLE : View.INVISIBLE);
            // A zero level hides the fill as well, even when the ring is shown.
            int fill = FocusRules.ringLevel(round, now);
            body.setViewVisibility(R.id.focus_ring_fill,
                    ringed && fill > 0 ? View.VISIBLE : View.INVISIBLE);
            paint.tint(body, R.id.focus_ring_track, s -> s.glass);
            paint.tint(body, R.id.focus_ring_fill, s -> s.on);
            body.setInt(R.id.focus_ring_fill, "setImageLevel", fill);

            // Only a running, unpaused round ticks on the chronometer; paused rounds and offers
            // show a fixed text in its place.
            boolean counting = round != null && !round.paused();
            body.setViewVisibility(R.id.focus_clock,
                    counting ? View.VISIBLE : View.GONE);
            body.setViewVisibility(R.id.focus_time,
                    counting ? View.GONE : View.VISIBLE);
            for (int id : new int[]{R.id.focus_clock, R.id.focus_time, R.id.focus_caption}) {
                paint.text(body, id, s -> s.on);
            }
            // Applies the widget's text-step ratio to the planned size: a `timeSp` of 30 with
            // `sp(16)` returning 20 gives 37.5 sp.
            float timeSp = plan.timeSp * paint.sp(16) / 16f;
            body.setTextViewTextSize(R.id.focus_clock, TypedValue.COMPLEX_UNIT_SP, timeSp);
            body.setTextViewTextSize(R.id.focus_time, TypedValue.COMPLEX_UNIT_SP, timeSp);
            // Counting down to the round's end.
            body.setChronometerCountDown(R.id.focus_clock, true);
            if (counting) {
                // The base is derived from `real`, so the chronometer counts down by itself
                // between redraws.
                body.setChronometer(R.id.focus_clock,
                        FocusRules.chronometerBase(round, now, real), null, true);
            } else {
                // A stopped chronometer based at the current instant; it is GONE in this case
                // anyway.
                body.setChronometer(R.id.focus_clock, real, null, false);
            }
            // A paused or not-yet-started round shows a still time.
            String stillTime = FocusRules.formatClock(round != null
                    ? FocusRules.remainingSeconds(round, now) : next.plannedSeconds);
            if (!counting) body.setTextViewText(R.id.focus_time, stillTime);

            String caption = FocusRules.caption(round, next);
            body.setViewVisibility(R.id.focus_caption,
                    plan.caption ? View.VISIBLE : View.GONE);
            body.setTextViewText(R.id.focus_caption, caption);
            body.setOnClickPendingIntent(R.id.focus_face, openApp);
            // When not counting, the still time leads and the caption is lowercased after it, for
            // example "25:00 left, " followed by the caption; both forms end with ". Open Snod".
            body.setContentDescription(R.id.focus_face, (counting ? caption
                    : stillTime + " left, " + caption.toLowerCase(Locale.ROOT)) + ". Open Snod");
        }

        // ── the done prompt ────────────────────────────────────────────────

        private RemoteViews doneFace() {
            // Only reached when `done` is non-null (`build` checks it first), so `done.id` below
            // is always available.
            RemoteViews body = paint.views(context, R.layout.widget_focus_done);
            paint.text(body, R.id.focus_done_caption, s -> s.on);
            paint.text(body, R.id.focus_done_title, s -> s.on);
            body.setTextViewText(R.id.focus_done_caption, FocusRules.ROUND_DONE);
            body.setTextViewText(R.id.focus_done_title, read.doneTitle);

            paint.tint(body, R.id.focus_done_mark_well, s -> s.on);
            paint.text(body, R.id.focus_done_mark_words, s -> s.fill);
            body.setTextViewText(R.id.focus_done_mark_words, FocusRules.MARK_DONE);
            body.setOnClickPendingIntent(R.id.focus_done_mark,
                    SnodWidgetProvider.open(context, FocusRules.pressPath(FocusRules.DONE_PRESS, done.id) + ownQuery));
            body.setContentDescription(R.id.focus_done_mark, "Mark done: " + read.doneTitle);

            // Keep-going gets the muted well so that mark-done, on the `on` colour, stands out as
            // the main choice.
            paint.tint(body, R.id.focus_done_keep_well, s -> s.muted);
            paint.text(body, R.id.focus_done_keep_words, s -> s.on);
            body.setTextViewText(R.id.focus_done_keep_words, FocusRules.KEEP_GOING);
            body.setOnClickPendingIntent(R.id.focus_done_keep,
                    SnodWidgetProvider.open(context, FocusRules.pressPath(FocusRules.KEEP_PRESS, done.id) + ownQuery));
            body.setContentDescription(R.id.focus_done_keep, FocusRules.KEEP_GOING);
            return body;
        }

        // ── the side: the buttons, the task, today ─────────────────────────

        private void side(RemoteViews body, FocusRules.Plan plan, String primary,
                          String primaryText, String skip, String todayLine,
                          PendingIntent openApp) {
            // The task row needs both room in the plan and a task title from the read.
            boolean taskShown = plan.task && read.taskTitle != null;
            body.setViewVisibility(R.id.focus_task,
                    taskShown ? View.VISIBLE : View.GONE);
            if (taskShown) {
                // A NONE well goes INVISIBLE and is left untinted; other wells take the tint or
                // muted colour.
                WidgetLooks.Well well = WidgetLooks.wellOf(look, 0);
                body.setViewVisibility(R.id.focus_task_well,
                        well == WidgetLooks.Well.NONE ? View.INVISIBLE : View.VISIBLE);
                if (well != WidgetLooks.Well.NONE)
                    paint.tint(body, R.id.focus_task_well,
                            well == WidgetLooks.Well.TINT ? s -> s.tint : s -> s.muted);
                paint.tint(body, R.id.focus_task_icon, s -> s.on);
                paint.text(body, R.id.focus_task_title, s -> s.on);
                body.setTextViewText(R.id.focus_task_title, read.taskTitle);
                body.setOnClickPendingIntent(R.id.focus_task,
                        SnodWidgetProvider.open(context, FocusRules.pressPath(FocusRules.TASK_PRESS, null) + ownQuery));
                body.setContentDescription(R.id.focus_task, "For: " + read.taskTitle + ". Pick a task");
            }

            paint.tint(body, R.id.focus_primary_well, s -> s.on);
            paint.tint(body, R.id.focus_primary_icon, s -> s.fill);
            // Where the plan has room, the button also carries its words.
            paint.text(body, R.id.focus_primary_words, s -> s.fill);
            // Pause while counting, play otherwise, matching the `counting` test in `face`.
            body.setImageViewResource(R.id.focus_primary_icon, round != null && !round.paused()
                    ? R.drawable.widget_ic_pause : R.drawable.widget_ic_play);
            body.setViewVisibility(R.id.focus_primary_words,
                    plan.words ? View.VISIBLE : View.GONE);
            // Set even when the words are hidden, so the view always holds the current label.
            body.setTextViewText(R.id.focus_primary_words, primaryText);
            body.setOnClickPendingIntent(R.id.focus_primary,
                    SnodWidgetProvider.open(context, FocusRules.primaryPath(round) + ownQuery));
            body.setContentDescription(R.id.focus_primary, primary);

            // Reset needs a round, because its link carries the round's id.
            boolean resetShown = plan.secondary && round != null;
            body.setViewVisibility(R.id.focus_reset,
                    resetShown ? View.VISIBLE : View.GONE);
            if (resetShown) {
                paint.tint(body, R.id.focus_reset_well, s -> s.muted);
                paint.tint(body, R.id.focus_reset_icon, s -> s.on);
                body.setOnClickPendingIntent(R.id.focus_reset,
                        SnodWidgetProvider.open(context, FocusRules.pressPath(FocusRules.RESET_PRESS, round.id) + ownQuery));
                body.setContentDescription(R.id.focus_reset, FocusRules.RESET);
            }
            boolean skipShown = plan.secondary && skip != null;
            body.setViewVisibility(R.id.focus_skip,
                    skipShown ? View.VISIBLE : View.GONE);
            if (skipShown) {
                paint.tint(body, R.id.focus_skip_well, s -> s.muted);
                paint.tint(body, R.id.focus_skip_icon, s -> s.on);
                body.setOnClickPendingIntent(R.id.focus_skip,
                        SnodWidgetProvider.open(context, FocusRules.pressPath(FocusRules.SKIP_PRESS, round != null ? round.id : null) + ownQuery));
                body.setContentDescription(R.id.focus_skip, skip);
            }

            // Set every repaint, since the plan may drop the line at small sizes.
            body.setViewVisibility(R.id.focus_today,
                    plan.today ? View.VISIBLE : View.GONE);
            paint.text(body, R.id.focus_today, s -> s.on);
            body.setTextViewText(R.id.focus_today, todayLine);
        }
    }
}

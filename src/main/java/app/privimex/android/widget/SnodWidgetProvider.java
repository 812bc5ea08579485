/*
 * Shared base for the app widget providers: each subclass names a kind and prepares a Drawing, and
 * render turns that Drawing into RemoteViews sized for the widget, then schedules its alarms. All
 * drawing runs one job at a time on the WORK thread. Broadcast entry points hand their goAsync
 * result to work, which finishes it after the job even if the job throws. Alarms and presses are
 * PendingIntent broadcasts to WidgetPressReceiver, told apart by action and data. Their handlers
 * come back through renderFaces, which redraws each placed widget with a fresh instance of its
 * face class.
 */
package app.privimex.android.widget;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import app.privimex.android.MainActivity;
import app.privimex.android.R;

import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The base of every widget provider: draws a placed widget from what its kind
 * prepares, keeps its redraws due, and builds the presses its drawings carry.
 */
public abstract class SnodWidgetProvider extends AppWidgetProvider {

    /**
     * Logcat tag for the one line that render writes for each widget it draws.
     */
    private static final String TAG = "SnodWidget";
    /**
     * Actions of the broadcasts built below: TICK for task presses, MIDNIGHT for the daily alarm,
     * REDRAW for the per-widget alarms, and MONTH for all three step presses, which the host of
     * their data tells apart.
     */
    private static final String TICK = "app.privimex.android.widget.TICK";
    private static final String MIDNIGHT = "app.privimex.android.widget.MIDNIGHT";
    private static final String REDRAW = "app.privimex.android.widget.REDRAW";
    private static final String MONTH = "app.privimex.android.widget.MONTH";
    /** Stands for every widget of a kind in {@link #renderFaces}. */
    private static final int EVERY = AppWidgetManager.INVALID_APPWIDGET_ID;

    /** One thread draws every widget, off the main thread and never two at once. */
    static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    /** What one widget shows, read once and built for whatever size it is given. */
    interface Drawing {
        /**
         * Called once per render with the widget's reported width and height in dp, so one
         * prepared read serves any size.
         */
        RemoteViews build(int widthDp, int heightDp);

        /**
         * Text appended to the log line that render writes after drawing.
         */
        String log();

        /** When the face next changes by itself; 0 for never. */
        default long redrawAt() {
            // Epoch milliseconds, which remind hands to an RTC alarm; any value at or below 0
            // cancels instead.
            return 0L;
        }

        /** When something the face shows falls due; 0 for nothing. */
        default long onTimeAt() {
            return 0L;
        }
    }

    /**
     * The kind whose choices, lock rule and alarm data this face uses; render reads it once per
     * draw.
     */
    abstract WidgetKind kind();

    /** The kind's glyph. */
    int glyph() {
        // Default glyph; faces override it.
        return R.drawable.widget_glyph_tasks;
    }

    /** The choices this face starts with; the main face has none. */
    Map<String, String> preset() {
        return Collections.emptyMap();
    }

    /**
     * Reads what the face shows, on the WORK thread. hide is what TasksWidgetRules.hideContent
     * decided from the keyguard state and the widget's lock option, and now is the single calendar
     * that one render's times come from.
     */
    abstract Drawing prepare(Context context, int widgetId, WidgetPrefs.Options options,
            boolean hide, Calendar now);

    // ---- Drawing ----

    /** Draws one placed widget of this face now. */
    void render(Context context, AppWidgetManager manager, int id, String reason) {
        WidgetKind kind = kind();
        // The starting choices are written, and the plugin told, only on renders where arrive
        // returns true.
        if (WidgetPrefs.arrive(context, id)) {
            // The face's own choices come first, so starting choices can't undo them.
            WidgetPrefs.presetIfNew(context, id, preset());
            WidgetPrefs.presetIfNew(context, id, WidgetPrefs.startFor(context, kind, true));
            SnodWidgetsPlugin.widgetsChanged();
        }
        WidgetPrefs.Options options = WidgetPrefs.options(context, id, kind);
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        // A missing KeyguardManager counts as unlocked, so only the widget's lock option is left
        // to decide.
        boolean hide = TasksWidgetRules.hideContent(
                keyguard != null && keyguard.isKeyguardLocked(),
                TasksWidgetRules.lockOf(options.lock()));
        Drawing drawing = prepare(context, id, options, hide, now());
        // Sizes come from the options the launcher keeps for this id: its minimum width and
        // maximum height, in dp.
        Bundle size = manager.getAppWidgetOptions(id);
        manager.updateAppWidget(id, drawing.build(
                size.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                size.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)));
        // One line per draw: the kind id, the widget id, the reason such as update or resized,
        // then the drawing's own text.
        Log.i(TAG, kind.id + " " + id + " " + reason + ": " + drawing.log());
        // Both alarms are refreshed on every draw, so a drawing that no longer needs one returns 0
        // and remind cancels the alarm set earlier.
        remind(context, id, kind, drawing.redrawAt(), false);
        remind(context, id, kind, drawing.onTimeAt(), true);
    }

    /** Keeps, and sets or with 0 cancels, one widget's REDRAW broadcast. */
    private static void remind(Context context, int id, WidgetKind kind, long at, boolean onTime) {
        if (onTime) WidgetPrefs.setOnTimeAt(context, id, at);
        else WidgetPrefs.setRedrawAt(context, id, at);
        // The data keeps each alarm distinct. PendingIntents match on action and data, and the
        // request code here is always 0. So widget 42's on-time alarm, whose data ends /42/<kind
        // id>?on-time=1, neither replaces nor cancels its plain redraw alarm or another widget's
        // alarm.
        Uri data = Uri.parse("snod-widget://redraw/" + id + "/" + kind.id
                + (onTime ? "?on-time=1" : ""));
        PendingIntent redraw = broadcast(context, REDRAW, data);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // An RTC wall-clock alarm, which doesn't wake the device; set replaces any earlier alarm
        // with the same PendingIntent.
        if (at > 0) alarms.set(AlarmManager.RTC, at, redraw);
        else alarms.cancel(redraw);
    }

    /**
     * Every system callback goes through goAsync, keeping the broadcast alive until work finishes
     * it after the draw.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        renderIds(context, ids, "update", goAsync());
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id,
            Bundle options) {
        // Only the resized widget redraws, at its new size.
        renderIds(context, new int[] {id}, "resized", goAsync());
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        // Drops each deleted widget's stored state before the plugin is told.
        for (int id : ids) WidgetPrefs.forget(context, id);
        SnodWidgetsPlugin.widgetsChanged();
    }

    private void renderIds(Context context, int[] ids, String reason,
            BroadcastReceiver.PendingResult result) {
        // The application context is used because the broadcast may already be over by the time
        // WORK reaches the job.
        Context app = context.getApplicationContext();
        work(() -> {
            AppWidgetManager manager = AppWidgetManager.getInstance(app);
            for (int id : ids) render(app, manager, id, reason);
            // After drawing, the midnight alarm and the font watch are kept or cancelled according
            // to whether any widget is still placed.
            keepTimers(app);
        }, () -> finish(result));
    }

    /** Runs the job on {@link #WORK}, then {@code then}, whatever the job did. */
    private static void work(Runnable job, Runnable then) {
        // Jobs run in submission order on the one WORK thread, and then runs on that thread too.
        // If job throws, then still runs before the exception reaches the executor.
        WORK.execute(() -> {
            try {
                job.run();
            } finally {
                then.run();
            }
        });
    }

    /** Redraws every placed widget of every kind. */
    static void renderAll(Context context, String reason) {
        // An empty follow-up, for callers with nothing to finish.
        renderAll(context, reason, () -> { });
    }

    static void renderAll(Context context, String reason, BroadcastReceiver.PendingResult result) {
        // finish accepts a null result.
        renderAll(context, reason, () -> finish(result));
    }

    /** Redraws every placed widget, then runs {@code then}. */
    static void renderAll(Context context, String reason, Runnable then) {
        Context app = context.getApplicationContext();
        work(() -> {
            // Walks every registered kind, then keeps the timers once at the end rather than once
            // per kind.
            for (WidgetKind kind : WidgetProviders.registered()) {
                renderFaces(app, kind, EVERY, reason);
            }
            keepTimers(app);
        }, then);
    }

    /** Redraws every placed widget of one kind. */
    static void renderKind(Context context, WidgetKind kind, String reason,
            BroadcastReceiver.PendingResult result) {
        Context app = context.getApplicationContext();
        // Unlike renderAll and renderIds, this path leaves the midnight alarm and the font watch
        // as they were.
        work(() -> renderFaces(app, kind, EVERY, reason), () -> finish(result));
    }

    /** Draws the kind's widgets, or only widget {@code only}, each by its own face. */
    private static void renderFaces(Context app, WidgetKind kind, int only, String reason) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // A kind may have several face classes, each with its own ComponentName and so its own set
        // of placed ids.
        for (Class<? extends SnodWidgetProvider> face : WidgetProviders.classesOf(kind)) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(app, face));
            // Faces with nothing placed are never instantiated.
            if (ids.length == 0) continue;
            SnodWidgetProvider provider;
            try {
                // Each face needs a no-argument constructor. A failure here becomes an
                // IllegalStateException that ends the whole job, and work still finishes the
                // result.
                provider = face.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // EVERY is INVALID_APPWIDGET_ID, which no placed widget has, so it can't collide with
            // a real id; otherwise only the matching id draws.
            for (int id : ids) if (only == EVERY || id == only) provider.render(app, manager, id, reason);
        }
    }

    /** The midnight redraw, and the font-size watch, while any widget is placed. */
    private static void keepTimers(Context app) {
        // Null data gives one fixed PendingIntent, so each set replaces the previous midnight
        // alarm and cancel finds it.
        PendingIntent midnight = broadcast(app, MIDNIGHT, null);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        if (!WidgetProviders.anyPlaced(app)) {
            alarms.cancel(midnight);
            return;
        }
        // Rescheduled on every call, from a fresh now().
        alarms.set(AlarmManager.RTC, TasksWidgetRules.nextMidnight(now()), midnight);
        FontSizeWatch.watch(app);
    }

    /** Now, read from the clock the drawings read it from. */
    private static Calendar now() {
        Calendar now = Calendar.getInstance();
        // Pinned explicitly to System.currentTimeMillis, the same call that tickPressed stamps
        // presses with.
        now.setTimeInMillis(System.currentTimeMillis());
        return now;
    }

    private static void finish(BroadcastReceiver.PendingResult result) {
        // Null when the callback didn't come through a broadcast.
        if (result != null) result.finish();
    }

    // ---- Presses ----

    private static PendingIntent broadcast(Context context, String action, Uri data) {
        // Always targets WidgetPressReceiver. FLAG_UPDATE_CURRENT reuses a matching PendingIntent
        // rather than making another, and FLAG_IMMUTABLE keeps the intent as built.
        return PendingIntent.getBroadcast(context, 0,
                new Intent(action, data, context, WidgetPressReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Opens Snod at a path, such as {@code /app/tasks/}. */
    static PendingIntent open(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("app.privimex.android://open" + path), context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Opens Snod's settings page for this widget. */
    static PendingIntent settings(Context context, int widgetId) {
        return open(context, "/settings/widgets/?widget=" + widgetId);
    }

    /** Ticks a task, or unticks it when {@code done}. */
    static PendingIntent tick(Context context, String taskId, boolean done) {
        // The shape ListPress's signed tick has, without the signature.
        return broadcast(context, TICK, Uri.parse("snod-widget://tick/" + Uri.encode(taskId))
                .buildUpon().appendQueryParameter("done", done ? "1" : "0").build());
    }

    static PendingIntent monthStep(Context context, int widgetId, int direction) {
        return step(context, "month", widgetId, direction);
    }

    static PendingIntent weekStep(Context context, int widgetId, int direction) {
        return step(context, "week", widgetId, direction);
    }

    static PendingIntent boardStep(Context context, int widgetId, int direction) {
        return step(context, "board", widgetId, direction);
    }

    private static PendingIntent step(Context context, String what, int widgetId, int direction) {
        return broadcast(context, MONTH,
                Uri.parse("snod-widget://" + what + "/" + widgetId + "?step=" + direction));
    }

    /** A tick press: queued for the signed-in account, drawn at once, and told to the page. */
    static void tickPressed(Context context, Uri data, BroadcastReceiver.PendingResult result) {
        Context app = context.getApplicationContext();
        work(() -> {
            // The task id comes back decoded from the encoding that tick applied.
            String taskId = data.getLastPathSegment();
            String user = WidgetPrefs.account(app);
            // With no task id or no signed-in account, nothing is queued or redrawn, but the
            // result is still finished.
            if (taskId == null || user == null) return;
            WidgetQueue.press(app, taskId, "1".equals(data.getQueryParameter("done")), user,
                    System.currentTimeMillis());
            // My Day shows the same ticks as the tasks widgets.
            renderFaces(app, WidgetKind.TASKS, EVERY, "tick");
            renderFaces(app, WidgetKind.MYDAY, EVERY, "tick");
            // Runs only after both kinds are redrawn.
            SnodWidgetsPlugin.actionsWaiting();
        }, () -> finish(result));
    }

    /** A month, week or board step: the widget's place moved, and that widget redrawn. */
    static void monthPressed(Context context, Uri data, BroadcastReceiver.PendingResult result) {
        Context app = context.getApplicationContext();
        work(() -> {
            try {
                // String.valueOf turns a missing segment or parameter into the text null, which
                // parseInt rejects. So malformed data lands in the catch below rather than
                // throwing a NullPointerException.
                int id = Integer.parseInt(String.valueOf(data.getLastPathSegment()));
                int direction = Integer.parseInt(String.valueOf(data.getQueryParameter("step")));
                // Any host other than week or board steps the month.
                if ("week".equals(data.getHost())) WidgetPrefs.stepWeek(app, id, direction);
                else if ("board".equals(data.getHost())) WidgetPrefs.stepBoard(app, id, direction);
                else WidgetPrefs.stepMonth(app, id, direction);
                // Only the pressed widget redraws, with a reason such as week-step; an id with no
                // known kind redraws nothing.
                WidgetKind kind = WidgetProviders.kindOf(app, id);
                if (kind != null) renderFaces(app, kind, id, data.getHost() + "-step");
            } catch (NumberFormatException e) {
                Log.w(TAG, "step press: not a widget");
            }
        }, () -> finish(result));
    }
}

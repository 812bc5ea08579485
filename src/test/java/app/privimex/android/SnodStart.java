/*
 * Drives the app from a script. It aligns Robolectric's clock with the wall clock, opens the page,
 * reads each line and dispatches on its first word in play, printing every result through say.
 * After each line it draws newly pinned widgets, lets widget work settle, and prints the
 * activities started and any answers that arrived late. Calls blocked on a save sheet wait in
 * waiting until pick answers the sheet. time moves the clock and fires the alarms that fall due,
 * which is how widget redraws are played.
 */
package app.privimex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import app.privimex.android.widget.SnodWidgetProvider;
import app.privimex.android.widget.Widgets;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

/**
 * The start: not a test. Android is the host and Robolectric runs it. It launches MainActivity,
 * so the bridge loads the plugins, then plays the lines of the file named by -Dstart.input,
 * doing the page's, the launcher's and the system's part and printing what comes back.
 * Run it with ./start FILE.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The widgets read the clock through Robolectric's, which is set to the wall clock at the start
// and moved by "time".
@Config(instrumentedPackages = "app.privimex.android.widget")
public class SnodStart {
    /**
     * The application every widget call and shadow lookup uses.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private Page page;
    /**
     * Counts picks so that each picked document gets its own file name.
     */
    private int picked;
    /**
     * Pairs of call name and Answer, kept in the order the calls were made.
     */
    private final java.util.List<Object[]> waiting = new java.util.ArrayList<>();
    // The save sheets open, oldest first.
    private final java.util.List<ShadowActivity.IntentForResult> sheets = new java.util.ArrayList<>();

    @Test
    public void start() throws Exception {
        // Advances the paused looper's uptime by the gap to the wall clock, e.g. from 100 ms to
        // wall time W by idling W - 100 ms, so the clock the widgets read starts at the real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(new java.util.Date().getTime() - clock()));
        // Without this, canPin answers false, as MainActivityTest shows.
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
        page = Page.open();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("start.input")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            say("> " + line);
            // A limit of 3 keeps the rest of the line whole as the third word, so JSON with spaces
            // survives in call lines.
            String[] word = line.split("\\s+", 3);
            try {
                play(word, line);
            } catch (Exception | AssertionError e) {
                say("failed: " + e);
            }
            // A pinned widget is drawn as a placed one.
            for (int id : Widgets.drawPinned(300, 300)) say("pinned " + id);
            Widgets.settle();
            started();
            answers();
        }
        // The answers still to come, for a while.
        for (long until = System.currentTimeMillis() + 30_000; !waiting.isEmpty() && System.currentTimeMillis() < until; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            answers();
        }
    }

    private void play(String[] word, String line) throws Exception {
        switch (word[0]) {
            case "call":
                // A call line without arguments sends an empty JSON object.
                call(word[1], word.length > 2 ? word[2] : "{}");
                break;
            case "listen":
                // Plugin.event, split at the first dot only.
                String[] event = word[1].split("\\.", 2);
                page.bridge.addListener(event[0], event[1], data -> say("event " + word[1] + " " + data));
                break;
            case "db":
                Widgets.database(word[1]);
                break;
            case "file":
                // Copies a file named by its source path into the cache under the given name,
                // where saveAs looks for it.
                Files.copy(Paths.get(word[2]), new File(app.getCacheDir(), word[1]).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
                break;
            case "place":
                // Size is WIDTHxHEIGHT and defaults to 300x300.
                String[] size = (word.length > 2 ? word[2] : "300x300").split("x");
                @SuppressWarnings("unchecked")
                Class<? extends SnodWidgetProvider> provider =
                    (Class<? extends SnodWidgetProvider>)
                        Class.forName(SnodWidgetProvider.class.getPackage().getName() + "." + word[1]);
                int id = Widgets.place(provider, Integer.parseInt(size[0]), Integer.parseInt(size[1]));
                say((configure(provider, id) ? "placed " : "removed ") + id);
                break;
            case "show":
                show(Integer.parseInt(word[1]));
                break;
            case "press":
                // Re-split fully because a press line needs a fourth word, the row.
                String[] rest = line.split("\\s+");
                // Row -1 means the first visible view, not a list row.
                press(Integer.parseInt(rest[1]), rest[2], rest.length > 3 ? Integer.parseInt(rest[3]) : -1);
                break;
            case "pick":
                pick("ok".equals(word[1]));
                break;
            case "lock":
                shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked("on".equals(word[1]));
                break;
            case "font":
                font(Float.parseFloat(word[1]));
                break;
            case "time":
                // Parsed in the default time zone, to the minute.
                time(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse(word[1]).getTime());
                break;
            case "js":
                js(word[1]);
                break;
            default:
                say("unknown line");
        }
    }

    /**
     * Synchronized so that lines printed from other threads don't interleave.
     */
    private static synchronized void say(String words) {
        System.out.println(words);
        System.out.flush();
    }

    /** The page calls a plugin and waits for its answer, unless a sheet is waiting on the user. */
    private void call(String name, String json) {
        // Plugin.method, split at the first dot.
        String[] plugin = name.split("\\.", 2);
        Page.Answer answer = page.start(plugin[0], plugin[1], json);
        long until = System.currentTimeMillis() + 60_000;
        // Stops waiting once the call is answered, after 60 seconds, or as soon as a save sheet
        // opens, since the sheet then waits on a pick line.
        while (!Page.answered(answer) && System.currentTimeMillis() < until
                && !sheetOpen()) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
        // An answered call prints now; otherwise it joins waiting and prints when answers sees it
        // done.
        if (Page.answered(answer)) tell(name, answer);
        else pending(name, answer);
    }

    /** An answer that comes after its line is printed when it arrives. */
    private void pending(String name, Page.Answer answer) {
        waiting.add(new Object[] {name, answer});
    }

    private void answers() {
        // Prints and removes each finished call, leaving the rest in order.
        for (java.util.Iterator<Object[]> it = waiting.iterator(); it.hasNext(); ) {
            Object[] call = it.next();
            if (Page.answered((Page.Answer) call[1])) {
                tell((String) call[0], (Page.Answer) call[1]);
                it.remove();
            }
        }
    }

    private static void tell(String name, Page.Answer answer) {
        // A rejection prints its message, then its code when there is one.
        if (answer.resolved()) say(name + " resolve " + answer.data);
        else say(name + " reject " + answer.message + (answer.code == null ? "" : " " + answer.code));
    }

    /** Every activity started since the last line. */
    private void started() {
        // Drains the application's started-activity queue, so each start prints once.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            say("started " + intent.getAction() + " " + intent.getDataString());
        }
    }

    /** Whether a save sheet waits on the user; other activities started for a result are not sheets. */
    private boolean sheetOpen() {
        // They come newest first, and go after the sheets already open.
        int at = sheets.size();
        // The queue returns newest first, and each one is inserted at the index the list had
        // before this call. So with [A] open and new sheets C then B read, the list becomes [A, C]
        // then [A, B, C], still oldest first. Activities started for a result that aren't save
        // sheets are consumed and dropped.
        for (ShadowActivity.IntentForResult started;
                (started = shadowOf(page.activity).getNextStartedActivityForResult()) != null; ) {
            if (Intent.ACTION_CREATE_DOCUMENT.equals(started.intent.getAction())) sheets.add(at, started);
        }
        return !sheets.isEmpty();
    }

    /** The system save sheet answers the last request: ok makes a new document under target/. */
    private void pick(boolean ok) throws Exception {
        if (!sheetOpen()) {
            say("no sheet is open");
            return;
        }
        // Answers the newest open sheet.
        ShadowActivity.IntentForResult sheet = sheets.remove(sheets.size() - 1);
        Intent data = null;
        if (ok) {
            // A second pick of a sheet titled My calendar.ics gives target/picked-2-My
            // calendar.ics.
            File document = new File("target/picked-" + (++picked) + "-"
                + sheet.intent.getStringExtra(Intent.EXTRA_TITLE));
            data = new Intent().setData(Uri.fromFile(document.getAbsoluteFile()));
            say("picked " + document);
        }
        shadowOf(page.activity).receiveResult(sheet.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        // Waits up to 10 seconds for the most recent waiting call to be answered.
        for (long until = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < until && !waiting.isEmpty()
                && !Page.answered((Page.Answer) waiting.get(waiting.size() - 1)[1]); ) {
            Thread.sleep(10);
        }
    }

    /** The visible texts and pressable views, and the widget drawn to target/ID.png. */
    private void show(int id) throws Exception {
        View root = Widgets.view(id);
        list(root, "");
        // The bitmap takes the root's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/" + id + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("wrote " + png);
    }

    private void list(View view, String row) {
        // A hidden view hides its whole subtree, so neither its texts nor its presses are listed.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        // Views with no id get a null name and are never listed as pressable.
        String name = view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            say("  " + name + ": " + ((TextView) view).getText() + row);
        }
        // A named view counts as pressable when it has a click listener, or when it is inside a
        // row and its parent's parent is a list.
        if (name != null && (view.hasOnClickListeners() || (!row.isEmpty() && view.getParent() instanceof ViewGroup
                && ((ViewGroup) view.getParent()).getParent() instanceof AdapterView))) {
            say("  press " + name + row);
        }
        if (view instanceof AdapterView) {
            AdapterView<?> rows = (AdapterView<?>) view;
            for (int i = 0; i < rows.getCount(); i++) {
                // Each row is built fresh from the adapter and labelled with its index.
                list(rows.getAdapter().getView(i, null, rows), " [row " + i + "]");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) list(((ViewGroup) view).getChildAt(i), row);
        }
    }

    /** The launcher presses a view, in a list's row when one is given, else the first one visible. */
    private void press(int id, String viewName, int row) {
        // Turns the view name into the id the app's resources give it.
        int viewId = app.getResources().getIdentifier(viewName, "id", app.getPackageName());
        // The broadcast count before the press, so that only the broadcasts the press sent are
        // printed.
        int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        if (row >= 0) {
            AdapterView<?> list = listHolding(Widgets.view(id), viewId, row);
            if (list == null) {
                say("no list's row " + row + " holds " + viewName);
                return;
            }
            // Scrolls the row into view, then re-reads the view, so the row's child exists. For
            // row 5 with the first visible position at 3, the child taken is the one at index 2.
            list.setSelection(row);
            Widgets.view(id);
            Widgets.click(list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(viewId));
        } else {
            View view = visible(Widgets.view(id), viewId);
            if (view == null) {
                say("no " + viewName + " shows");
                return;
            }
            Widgets.click(view);
        }
        Widgets.settle();
        java.util.List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (Intent intent : all.subList(sent, all.size())) {
            say("sent " + intent.getAction() + " " + intent.getDataString());
        }
    }

    /** The list whose row {@code row} holds the view. */
    private static AdapterView<?> listHolding(View view, int viewId, int row) {
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // A list matches only if it has more than row rows and that row's view holds the id;
            // the search is depth first and takes the first match.
            if (list.getCount() > row && list.getAdapter().getView(row, null, list).findViewById(viewId) != null) return list;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = listHolding(((ViewGroup) view).getChildAt(i), viewId, row);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view with this id that shows, with every view above it shown too. */
    private static View visible(View view, int viewId) {
        // A view that isn't shown hides every view under it.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() == viewId) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = visible(((ViewGroup) view).getChildAt(i), viewId);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * As a launcher does on placing a widget: starts the configure activity that the widget's info
     * names, with the widget's id, and removes the widget again when the activity answers
     * RESULT_CANCELED. False when it was removed.
     */
    @SuppressWarnings("unchecked")
    private boolean configure(Class<? extends SnodWidgetProvider> provider, int id) throws Exception {
        ComponentName component = new ComponentName(app, provider);
        PackageManager packages = app.getPackageManager();
        String configure = null;
        try (XmlResourceParser info = packages.getReceiverInfo(component, PackageManager.GET_META_DATA)
                .loadXmlMetaData(packages, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
            // Skips to the first start tag, the root element of the provider info.
            while (info.next() != XmlPullParser.START_TAG) { }
            configure = info.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        }
        // A widget whose info names no configure activity is kept as placed.
        if (configure == null) return true;
        Activity settings = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(configure),
            new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
            .setup().get();
        // An activity that never calls setResult answers RESULT_CANCELED, so such a configure
        // activity also removes the widget.
        if (shadowOf(settings).getResultCode() != Activity.RESULT_CANCELED) return true;
        // The host deletes the widget: its provider hears so, and the id is unbound.
        provider.getDeclaredConstructor().newInstance().onReceive(app,
            new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // Unbinds the id by removing it from the shadow's private map of placed widgets.
        ReflectionHelpers.<java.util.Map<Integer, ?>>getField(shadowOf(AppWidgetManager.getInstance(app)), "widgetInfos")
            .remove(id);
        return false;
    }

    /** The page calls a method of a JavaScript interface on the web view, from the web view's thread. */
    private void js(String name) throws Exception {
        String[] part = name.split("\\.", 2);
        WebView web = page.bridge.getWebView();
        Object exposed = shadowOf(web).getJavascriptInterface(part[0]);
        if (exposed == null) {
            say("no interface " + part[0]);
            return;
        }
        // Only methods without arguments can be called this way.
        Method method = exposed.getClass().getMethod(part[1]);
        // Only methods marked with @JavascriptInterface are reachable from the page.
        if (!method.isAnnotationPresent(JavascriptInterface.class)) {
            say(name + " is not given to the page");
            return;
        }
        Object[] answer = new Object[1];
        // Runs on its own thread, not the main one, and an exception thrown inside prints as the
        // answer.
        Thread caller = new Thread(() -> {
            try {
                answer[0] = method.invoke(exposed);
            } catch (ReflectiveOperationException e) {
                answer[0] = e.getCause();
            }
        });
        caller.start();
        caller.join();
        // Lets the work the call posted to the main thread run before the zoom is read.
        shadowOf(Looper.getMainLooper()).idle();
        say(name + " = " + answer[0]);
        say("zoom " + web.getSettings().getTextZoom());
    }

    /** The system font scale changes, and the jobs watching settings run. */
    @SuppressWarnings("unchecked")
    private void font(float scale) throws Exception {
        // Applies the new system font scale before the jobs that watch settings run.
        RuntimeEnvironment.setFontScale(scale);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        for (JobInfo job : jobs.getAllPendingJobs()) {
            // Only jobs with trigger content URIs watch settings.
            if (job.getTriggerContentUris() == null) continue;
            // A content-triggered job runs once, so it is cancelled here as the system would drop
            // it, and may schedule itself again when it runs.
            jobs.cancel(job.getId());
            Robolectric.setupService((Class<? extends JobService>) Class.forName(job.getService().getClassName()))
                .onStartJob(null);
        }
    }

    /** The clock the widgets read. */
    private static long clock() {
        // Robolectric's uptime, which start aligned with the wall clock.
        return android.os.SystemClock.uptimeMillis();
    }

    /** The clock moves forward to {@code at}, and the alarms that fall due fire in turn. */
    private void time(long at) {
        long now = clock();
        if (at < now) {
            say("the clock only moves forward");
            return;
        }
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // At most 100 alarms fire per time line, which stops alarms that keep setting themselves
        // at or before the target from looping.
        for (int fired = 0; fired < 100; fired++) {
            ShadowAlarmManager.ScheduledAlarm due = null;
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // Picks the earliest alarm due by the target; on a tie, the first one found.
                if (alarm.getTriggerAtMs() <= at && (due == null || alarm.getTriggerAtMs() < due.getTriggerAtMs())) due = alarm;
            }
            if (due == null) break;
            // Moves to the alarm's time, or nowhere if it is already past. With the clock at 1000,
            // alarms at 1500 and 3000, and a target of 2000, it idles 500 ms and fires the 1500
            // alarm. The next pass finds nothing due, and the final idle covers the last 500 ms.
            long step = Math.max(0, due.getTriggerAtMs() - clock());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            say("fired " + shadowOf(due.operation).getSavedIntent().getAction()
                + " " + shadowOf(due.operation).getSavedIntent().getDataString());
            alarms.fireAlarm(due);
            Widgets.settle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, at - clock())));
    }
}

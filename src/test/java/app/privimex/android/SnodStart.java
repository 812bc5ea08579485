package app.privimex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import app.privimex.android.widget.SnodWidgetProvider;
import app.privimex.android.widget.Widgets;

import java.io.File;
import java.io.FileOutputStream;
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
    private final Context app = RuntimeEnvironment.getApplication();
    private Page page;
    private int picked;
    private final java.util.List<Object[]> waiting = new java.util.ArrayList<>();

    @Test
    public void start() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(new java.util.Date().getTime() - clock()));
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
        page = Page.open();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("start.input")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            say("> " + line);
            String[] word = line.split("\\s+", 3);
            try {
                play(word, line);
            } catch (Exception | AssertionError e) {
                say("failed: " + e);
            }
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
                call(word[1], word.length > 2 ? word[2] : "{}");
                break;
            case "listen":
                String[] event = word[1].split("\\.", 2);
                page.bridge.addListener(event[0], event[1], data -> say("event " + word[1] + " " + data));
                break;
            case "db":
                Widgets.database(word[1]);
                break;
            case "file":
                Files.copy(Paths.get(word[2]), new File(app.getCacheDir(), word[1]).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
                break;
            case "place":
                String[] size = (word.length > 2 ? word[2] : "300x300").split("x");
                @SuppressWarnings("unchecked")
                Class<? extends SnodWidgetProvider> provider =
                    (Class<? extends SnodWidgetProvider>)
                        Class.forName(SnodWidgetProvider.class.getPackage().getName() + "." + word[1]);
                say("placed " + Widgets.place(provider, Integer.parseInt(size[0]), Integer.parseInt(size[1])));
                break;
            case "show":
                show(Integer.parseInt(word[1]));
                break;
            case "press":
                String[] rest = line.split("\\s+");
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
                time(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse(word[1]).getTime());
                break;
            default:
                say("unknown line");
        }
    }

    private static synchronized void say(String words) {
        System.out.println(words);
        System.out.flush();
    }

    /** The page calls a plugin and waits for its answer, unless a sheet is waiting on the user. */
    private void call(String name, String json) {
        String[] plugin = name.split("\\.", 2);
        Page.Answer answer = page.start(plugin[0], plugin[1], json);
        long until = System.currentTimeMillis() + 60_000;
        while (!Page.answered(answer) && System.currentTimeMillis() < until
                && shadowOf(page.activity).peekNextStartedActivityForResult() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (Page.answered(answer)) tell(name, answer);
        else pending(name, answer);
    }

    /** An answer that comes after its line is printed when it arrives. */
    private void pending(String name, Page.Answer answer) {
        waiting.add(new Object[] {name, answer});
    }

    private void answers() {
        for (java.util.Iterator<Object[]> it = waiting.iterator(); it.hasNext(); ) {
            Object[] call = it.next();
            if (Page.answered((Page.Answer) call[1])) {
                tell((String) call[0], (Page.Answer) call[1]);
                it.remove();
            }
        }
    }

    private static void tell(String name, Page.Answer answer) {
        if (answer.resolved()) say(name + " resolve " + answer.data);
        else say(name + " reject " + answer.message + (answer.code == null ? "" : " " + answer.code));
    }

    /** Every activity started since the last line. */
    private void started() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            say("started " + intent.getAction() + " " + intent.getDataString());
        }
    }

    /** The system save sheet answers the last request: ok makes a new document under target/. */
    private void pick(boolean ok) throws Exception {
        ShadowActivity.IntentForResult sheet = shadowOf(page.activity).getNextStartedActivityForResult();
        if (sheet == null) {
            say("no sheet is open");
            return;
        }
        Intent data = null;
        if (ok) {
            File document = new File("target/picked-" + (++picked) + "-"
                + sheet.intent.getStringExtra(Intent.EXTRA_TITLE));
            data = new Intent().setData(Uri.fromFile(document.getAbsoluteFile()));
            say("picked " + document);
        }
        shadowOf(page.activity).receiveResult(sheet.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        for (long until = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < until && !waiting.isEmpty()
                && !Page.answered((Page.Answer) waiting.get(waiting.size() - 1)[1]); ) {
            Thread.sleep(10);
        }
    }

    /** The visible texts and pressable views, and the widget drawn to target/ID.png. */
    private void show(int id) throws Exception {
        View root = Widgets.view(id);
        list(root, "");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/" + id + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("wrote " + png);
    }

    private void list(View view, String row) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        String name = view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            say("  " + name + ": " + ((TextView) view).getText() + row);
        }
        if (name != null && (view.hasOnClickListeners() || (!row.isEmpty() && view.getParent() instanceof ViewGroup
                && ((ViewGroup) view.getParent()).getParent() instanceof AdapterView))) {
            say("  press " + name + row);
        }
        if (view instanceof AdapterView) {
            AdapterView<?> rows = (AdapterView<?>) view;
            for (int i = 0; i < rows.getCount(); i++) {
                list(rows.getAdapter().getView(i, null, rows), " [row " + i + "]");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) list(((ViewGroup) view).getChildAt(i), row);
        }
    }

    /** The launcher presses a view, in a list's row when one is given. */
    private void press(int id, String viewName, int row) {
        int viewId = app.getResources().getIdentifier(viewName, "id", app.getPackageName());
        int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        if (row >= 0) {
            AdapterView<?> list = listHolding(Widgets.view(id), viewId);
            list.setSelection(row);
            Widgets.view(id);
            Widgets.click(list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(viewId));
            Widgets.settle();
        } else {
            Widgets.press(id, viewId);
        }
        java.util.List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (Intent intent : all.subList(sent, all.size())) {
            say("sent " + intent.getAction() + " " + intent.getDataString());
        }
    }

    private static AdapterView<?> listHolding(View view, int viewId) {
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            if (list.getCount() > 0 && list.getAdapter().getView(0, null, list).findViewById(viewId) != null) return list;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = listHolding(((ViewGroup) view).getChildAt(i), viewId);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The system font scale changes, and the jobs watching settings run. */
    @SuppressWarnings("unchecked")
    private void font(float scale) throws Exception {
        RuntimeEnvironment.setFontScale(scale);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        for (JobInfo job : jobs.getAllPendingJobs()) {
            if (job.getTriggerContentUris() == null) continue;
            jobs.cancel(job.getId());
            Robolectric.setupService((Class<? extends JobService>) Class.forName(job.getService().getClassName()))
                .onStartJob(null);
        }
    }

    /** The clock the widgets read. */
    private static long clock() {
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
        for (int fired = 0; fired < 100; fired++) {
            ShadowAlarmManager.ScheduledAlarm due = null;
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (alarm.getTriggerAtMs() <= at && (due == null || alarm.getTriggerAtMs() < due.getTriggerAtMs())) due = alarm;
            }
            if (due == null) break;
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

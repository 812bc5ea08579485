/*
 * Robolectric tests of how the widgets meet the Android system: the placement settings activity
 * hands off to MainActivity through a settings deep link, scheduled REDRAW and MIDNIGHT alarms
 * refresh what a widget shows, the FontSizeWatch job redraws and schedules itself again, and list
 * presses open only paths of the app's own form. Every test starts from signedIn, places widgets
 * with the Widgets helpers, calls Widgets.settle after each trigger so broadcasts and queued
 * widget work finish, and then reads the result back as texts or started intents.
 */
package app.privimex.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import app.privimex.android.MainActivity;
import app.privimex.android.Page;
import app.privimex.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** What the system does for the widgets: their settings page, alarms, font size, list opens. */
@RunWith(RobolectricTestRunner.class)
public class WidgetSystemTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Page page;

    /**
     * Runs before each test, so every test begins with a fresh Page, the tests' rows loaded and
     * account u-1 set.
     */
    @Before
    public void signedIn() {
        page = Page.open();
        Widgets.signIn(page);
    }

    @Test
    public void aPlacedWidgetsSettingsPageOpensSnodAtItsSettings() {
        // Widget id 7 comes in the extra, and setup runs the activity through create, start and
        // resume. After that it must have set RESULT_OK, be finishing, and have started
        // MainActivity with a link carrying widget=7.
        ActivityController<WidgetSettingsActivity> placed = Robolectric.buildActivity(WidgetSettingsActivity.class,
            new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup();
        assertEquals(Activity.RESULT_OK, shadowOf(placed.get()).getResultCode());
        assertTrue(placed.get().isFinishing());
        Intent started = shadowOf(placed.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("app.privimex.android://open/settings/widgets/?widget=7", started.getDataString());

        // Without an EXTRA_APPWIDGET_ID the activity cancels and starts nothing.
        ActivityController<WidgetSettingsActivity> none = Robolectric.buildActivity(WidgetSettingsActivity.class).setup();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none.get()).getResultCode());
        assertNull(shadowOf(none.get()).getNextStartedActivity());
    }

    @Test
    public void dueAlarmsRedrawTheWidgets() {
        int id = Widgets.place(TasksWidgetProvider.class, 300, 300);
        Widgets.place(CalendarWeekWidgetProvider.class, 300, 300);
        // The change goes straight into the database file, so no widget is told of it.
        Widgets.execute("UPDATE tasks SET title = 'Buy oat milk' WHERE id = 't-1';");
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // Every scheduled alarm whose action ends in REDRAW fires, whichever of the two placed
        // widgets set it.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith("REDRAW")) {
                alarms.fireAlarm(alarm);
            }
        }
        Widgets.settle();
        // After the REDRAW alarms the tasks widget still shows a 'Buy milk' row, so a redraw alone
        // does not pick up the database change; only the MIDNIGHT alarm below brings it in.
        assertTrue(Widgets.texts(id).contains("row_title: Buy milk"));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith("MIDNIGHT")) {
                alarms.fireAlarm(alarm);
            }
        }
        Widgets.settle();
        assertTrue(Widgets.texts(id).contains("row_title: Buy oat milk"));
    }

    @Test
    public void aFontSizeChangeRedrawsAndWatchesAgain() {
        int id = Widgets.place(TasksWidgetProvider.class, 300, 300);
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        // Placing a widget already schedules the watch job, and cancelAll clears it, so the run
        // below must schedule it again itself.
        assertNotNull(jobs.getPendingJob(FontSizeWatch.JOB_ID));
        jobs.cancelAll();
        Widgets.execute("UPDATE tasks SET title = 'Buy oat milk' WHERE id = 't-1';");
        FontSizeWatch watch = Robolectric.setupService(FontSizeWatch.class);
        // onStartJob is called directly with null parameters, so it must work without them. It
        // returns true, meaning its work goes on after the call returns.
        assertTrue(watch.onStartJob((JobParameters) null));
        Widgets.settle();
        // Unlike the REDRAW alarm, the redraw this job causes reloads the rows, so the changed
        // title shows.
        assertTrue(Widgets.texts(id).contains("row_title: Buy oat milk"));
        assertNotNull(jobs.getPendingJob(FontSizeWatch.JOB_ID));
        // The job that runs counts as pending until its finish is handled, and then it is gone,
        // so the watch must be scheduled anew.
        JobInfo running = jobs.getPendingJob(FontSizeWatch.JOB_ID);
        assertTrue(watch.onStartJob((JobParameters) null));
        Widgets.settle();
        // assertNotSame compares identity: a second run must put a new JobInfo in place rather
        // than leave the one that was running.
        assertNotSame(running, jobs.getPendingJob(FontSizeWatch.JOB_ID));
    }

    @Test
    public void aListPressOpensOnlySnodsOwnPages() throws Exception {
        int id = Widgets.place(NotesListWidgetProvider.class, 300, 300);
        // Pressing a note card opens MainActivity at a notes page whose note parameter starts with
        // n-. The assertion message shows the link when it doesn't match.
        Widgets.press(id, R.id.note_card);
        Widgets.settle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getDataString(), opened.getDataString().startsWith("app.privimex.android://open/app/notes/?note=n-"));

        // The list's press template, filled in with a well-formed own path, opens that path
        // unchanged under the app's open link.
        ListPress.pressTemplate(context).send(context, 0, ListPress.pressOpen("/app/tasks/?id=3"));
        Widgets.settle();
        assertEquals("app.privimex.android://open/app/tasks/?id=3",
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // None of these opens anything: a path with no query, one without a trailing slash, a
        // query holding a space, a path starting with //, and null. The one null check below
        // covers all five, since getNextStartedActivity would return the first activity any of
        // them started.
        for (String path : new String[] {"/app/tasks/x", "/app/tasks", "/app/tasks/?a b", "//evil/", null}) {
            ListPress.pressTemplate(context).send(context, 0, ListPress.pressOpen(path));
        }
        Widgets.settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}

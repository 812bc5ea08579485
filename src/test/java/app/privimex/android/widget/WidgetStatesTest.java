/*
 * Places real widget faces with Robolectric and then changes what surrounds them: the plugin's
 * setOptions, the keyguard's lock state, whether a database and an account exist, and the alarms a
 * draw schedules. After each change, Widgets.settle lets pending redraws finish before
 * Widgets.texts reads the face. The alarm tests read the AlarmManager shadow's scheduled alarms
 * and the intents those alarms would send.
 */
package app.privimex.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import app.privimex.android.Page;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** What a placed widget shows as the account, the screen lock and its choices change. */
@RunWith(RobolectricTestRunner.class)
public class WidgetStatesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Page page = Page.open();

    @Test
    public void setOptionsChangesWhatAPlacedWidgetShows() {
        Widgets.signIn(page);
        int id = Widgets.place(TasksWidgetProvider.class, 300, 300);
        assertFalse(Widgets.texts(id).contains("row_title: Call the plumber"));
        // A valid call resolves, and both choices apply at once: the new name, and every task
        // instead of only today's.
        assertTrue(page.call("SnodWidgets", "setOptions",
            "{\"id\":" + id + ",\"choices\":{\"show\":\"all\",\"name\":\"Errands\"}}").resolved());
        Widgets.settle();
        List<String> texts = Widgets.texts(id);
        assertTrue(texts.toString(), texts.contains("widget_name: Errands"));
        assertTrue(texts.contains("row_title: Call the plumber"));

        Page.Answer unknown = page.call("SnodWidgets", "setOptions",
            "{\"id\":" + id + ",\"choices\":{\"name\":\"Chores\",\"flavour\":\"mint\"}}");
        assertEquals("Unknown widget choice.", unknown.message);
        // The unknown flavour choice rejects the whole call, so the valid name Chores in it is not
        // stored either.
        assertEquals("Errands", WidgetPrefs.options(context, id, WidgetKind.TASKS).get("name"));
        assertEquals("That widget isn't on the home screen any more.",
            page.call("SnodWidgets", "setOptions", "{\"id\":999,\"choices\":{}}").message);
    }

    @Test
    public void aLockedScreenHidesContentUnlessTheWidgetShowsIt() {
        Widgets.signIn(page);
        // The keyguard shadow is locked before placing, so the very first draw sees a locked
        // screen.
        shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        int id = Widgets.place(TasksWidgetProvider.class, 300, 300);
        List<String> texts = Widgets.texts(id);
        assertTrue(texts.toString(), texts.contains("message_words: Unlock to see your tasks."));
        assertFalse(texts.contains("row_title: Buy milk"));

        // lock show lets this widget's rows appear while the screen stays locked.
        page.call("SnodWidgets", "setOptions", "{\"id\":" + id + ",\"choices\":{\"lock\":\"show\"}}");
        Widgets.settle();
        assertTrue(Widgets.texts(id).contains("row_title: Buy milk"));
    }

    @Test
    public void withoutADatabaseOrAnAccountTheWidgetSaysWhy() {
        // There is no signIn here, so the face first reports the missing database.
        int id = Widgets.place(NotesWidgetProvider.class, 300, 300);
        assertTrue(Widgets.texts(id).contains("message_words: " + WidgetKind.NO_DATABASE));
        Widgets.database("src/main/sql/widget_database.sql", "src/test/resources/widget_rows.sql");
        // renderAll redraws every placed widget once the database files are loaded. With no
        // account set yet, the face reports signed out.
        SnodWidgetProvider.renderAll(context, "test");
        Widgets.settle();
        assertTrue(Widgets.texts(id).contains("message_words: " + WidgetKind.SIGNED_OUT));
        page.call("SnodWidgets", "setAccount", "{\"userId\":\"u-2\"}");
        Widgets.settle();
        // With account u-2, the face now shows the message from NOTES.needsApp().
        assertTrue(Widgets.texts(id).contains("message_words: " + WidgetKind.NOTES.needsApp()));
    }

    @Test
    public void renderAllKeepsTheMidnightAndRedrawBroadcastsSet() {
        Widgets.signIn(page);
        int id = Widgets.place(CalendarWeekWidgetProvider.class, 300, 300);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        Intent midnight = null;
        Intent redraw = null;
        long midnightAt = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent sent = shadowOf(alarm.operation).getSavedIntent();
            if ("app.privimex.android.widget.MIDNIGHT".equals(sent.getAction())) {
                midnight = sent;
                midnightAt = alarm.getTriggerAtMs();
            }
            if ("app.privimex.android.widget.REDRAW".equals(sent.getAction())) redraw = sent;
        }
        assertTrue(midnight != null);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(midnightAt);
        // Hour plus minute is 0 only when both are 0, so the midnight alarm is set for local 00:00
        // and lies strictly in the future.
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY) + at.get(Calendar.MINUTE));
        assertTrue(midnightAt > System.currentTimeMillis());
        // The redraw intent's data names the widget id and the calendar kind.
        assertEquals("snod-widget://redraw/" + id + "/calendar", redraw.getDataString());
    }

    @Test
    public void aRunningRoundSetsARedrawForTheMomentItEnds() throws Exception {
        Widgets.signIn(page);
        // The round started five minutes ago with 1500 planned seconds, so it should end about 20
        // minutes from now.
        Widgets.execute("INSERT INTO focus_sessions (id, kind, started_at, planned_seconds, completed)"
            + " VALUES ('f-2', 'focus', strftime('%Y-%m-%dT%H:%M:%fZ', 'now', '-5 minutes'), 1500, 0);");
        int id = Widgets.place(FocusWidgetProvider.class, 300, 300);
        long end = WidgetPrefs.onTimeAt(context, id);
        // The 5 s of slack covers the time between the insert and this check.
        assertTrue(Math.abs(end - (System.currentTimeMillis() + 20 * 60_000)) < 5_000);
        boolean set = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // The alarm must fire at exactly the stored end, with on-time=1 in the data marking
            // the redraw for that moment.
            set |= alarm.getTriggerAtMs() == end && ("snod-widget://redraw/" + id + "/focus?on-time=1")
                .equals(shadowOf(alarm.operation).getSavedIntent().getDataString());
        }
        assertTrue(set);
    }
}

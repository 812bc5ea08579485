/*
 * Checks the SnodWidgets calls from the page through what the placed widgets then show. Each test
 * opens a fresh page and signs in via the Widgets helper. It places widgets, changes data or
 * preferences through a call, and uses `Widgets.settle` to let the redraw finish before reading
 * the widget's text views. Covered calls are refresh, left-out lists, apps switched off, focus
 * prompts, pending presses, the widget listing, starting choices and pinning.
 */
package app.privimex.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;

import app.privimex.android.Page;

import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page's calls to SnodWidgets, seen on the placed widgets. */
@RunWith(RobolectricTestRunner.class)
public class SnodWidgetsPluginTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Page page;

    @Before
    public void signedIn() {
        page = Page.open();
        Widgets.signIn(page);
    }

    @Test
    public void refreshAnswersTheCountAndRedrawsSoonAfter() throws Exception {
        // Placing at 300 by 300 gives a size the row layouts fill; the returned id is used to read
        // the widget's texts.
        int id = Widgets.place(TasksWidgetProvider.class, 300, 300);
        Widgets.execute("UPDATE tasks SET title = 'Buy oat milk' WHERE id = 't-1';");
        // refresh answers with the number of placed widgets at once, while the widget still shows
        // the old title.
        assertEquals(1, page.call("SnodWidgets", "refresh", "{}").data.getInt("widgets"));
        assertTrue(Widgets.texts(id).contains("row_title: Buy milk"));
        // The redraw happens only after the main looper has idled for 3 seconds and pending work
        // has settled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Widgets.settle();
        assertTrue(Widgets.texts(id).contains("row_title: Buy oat milk"));
    }

    @Test
    public void listsLeftOutByThisAccountDropFromTheCrossListViews() {
        int id = Widgets.place(TasksWidgetProvider.class, 300, 300);
        // The empty list id is accepted next to l-home; words is the text shown in place of the
        // hidden lists.
        page.call("SnodWidgets", "setLeftOut", "{\"userId\":\"u-1\",\"lists\":[\"l-home\",\"\"],\"words\":\"Home\"}");
        Widgets.settle();
        List<String> texts = Widgets.texts(id);
        assertFalse(texts.toString(), texts.contains("row_title: Buy milk"));
        assertTrue(texts.contains("message_meta: Home"));
        // Switching to another account clears the left-out lists that belonged to the previous
        // one.
        page.call("SnodWidgets", "setAccount", "{\"userId\":\"u-2\"}");
        assertEquals(0, WidgetPrefs.leftOut(context).size());
    }

    @Test
    public void anAppSwitchedOffSaysSoOnItsWidget() {
        int id = Widgets.place(NotesWidgetProvider.class, 300, 300);
        // An unknown app name in the list is tolerated next to a known one.
        page.call("SnodWidgets", "setAppsOff", "{\"apps\":[\"notes\",\"games\"]}");
        Widgets.settle();
        List<String> texts = Widgets.texts(id);
        // A switched-off app's widget shows the OFF_KEPT message instead of its checklist.
        assertTrue(texts.toString(), texts.contains("message_meta: " + WidgetKind.OFF_KEPT));
        assertFalse(texts.contains("check_text: Milk"));
    }

    @Test
    public void aFocusRoundAnsweredLeavesTheDonePrompt() {
        // A completed round of 1500 seconds, started 27 minutes ago and ended 2 minutes ago, so
        // the widget shows the done prompt for task t-1.
        Widgets.execute("INSERT INTO focus_sessions (id, kind, started_at, planned_seconds, ended_at, completed, task_id)"
            + " VALUES ('f-1', 'focus', strftime('%Y-%m-%dT%H:%M:%fZ', 'now', '-27 minutes'), 1500,"
            + " strftime('%Y-%m-%dT%H:%M:%fZ', 'now', '-2 minutes'), 1, 't-1');");
        int id = Widgets.place(FocusWidgetProvider.class, 300, 300);
        assertTrue(Widgets.texts(id).toString(), Widgets.texts(id).contains("focus_done_title: Buy milk"));
        // Marking the round answered hides the prompt, and marking it unanswered brings it back
        // after the next redraw.
        page.call("SnodWidgets", "focusAnswered", "{\"round\":\"f-1\"}");
        Widgets.settle();
        assertFalse(Widgets.texts(id).contains("focus_done_title: Buy milk"));
        page.call("SnodWidgets", "focusUnanswered", "{\"round\":\"f-1\"}");
        Widgets.settle();
        assertTrue(Widgets.texts(id).contains("focus_done_title: Buy milk"));
        // A missing round is answered with an error message instead of data.
        assertEquals("round is required", page.call("SnodWidgets", "focusAnswered", "{}").message);
    }

    @Test
    public void forgetActionsDropsOneAccountsPresses() throws Exception {
        // Sends the widget's tick press for t-1, which queues an action for the signed-in account.
        SnodWidgetProvider.tick(context, "t-1", false).send();
        Widgets.settle();
        // forgetActions without a userId fails and leaves the queued press in place.
        assertEquals("forgetActions needs a userId.", page.call("SnodWidgets", "forgetActions", "{}").message);
        assertEquals(1, page.call("SnodWidgets", "pendingActions", "{}").data.getJSONArray("actions").length());
        page.call("SnodWidgets", "forgetActions", "{\"userId\":\"u-1\"}");
        // Forgetting u-1 drops that account's one press.
        assertEquals(0, page.call("SnodWidgets", "pendingActions", "{}").data.getJSONArray("actions").length());
    }

    @Test
    public void widgetsListsEveryKindAndEachPlacedWidgetWithItsChoices() throws Exception {
        List<JSObject> changed = new ArrayList<>();
        // Placing a widget fires widgetsChanged once, and deleting it fires the event again.
        page.bridge.addListener("SnodWidgets", "widgetsChanged", changed::add);
        int id = Widgets.place(TasksMatrixWidgetProvider.class, 300, 300);
        assertEquals(1, changed.size());

        JSObject answer = page.call("SnodWidgets", "widgets", "{}").data;
        // Every kind is listed, even with only one widget placed.
        assertEquals(7, answer.getJSONArray("kinds").length());
        JSONArray widgets = answer.getJSONArray("widgets");
        assertEquals(1, widgets.length());
        JSONObject widget = widgets.getJSONObject(0);
        assertEquals(id, widget.getInt("id"));
        assertEquals("tasks", widget.getString("kind"));
        // The matrix provider is reported as kind tasks with the view choice set to matrix.
        assertEquals("matrix", widget.getJSONObject("choices").getString("view"));

        new TasksMatrixWidgetProvider().onDeleted(context, new int[] {id});
        assertEquals(2, changed.size());
    }

    @Test
    public void aNewWidgetStartsWithTheStartingChoices() {
        // An unknown kind and a choice of the wrong type, such as a number for name, are each
        // answered with an error message.
        assertEquals("Unknown widget kind.", page.call("SnodWidgets", "setStart", "{\"kind\":\"games\"}").message);
        assertEquals("Unknown widget choice.", page.call("SnodWidgets", "setStart",
            "{\"kind\":\"tasks\",\"userId\":\"u-1\",\"choices\":{\"name\":7}}").message);
        // Starting choices saved for a kind and account are applied to the next widget of that
        // kind placed.
        page.call("SnodWidgets", "setStart", "{\"kind\":\"tasks\",\"userId\":\"u-1\",\"choices\":{\"name\":\"Errands\"}}");
        int id = Widgets.place(TasksWidgetProvider.class, 300, 300);
        assertTrue(Widgets.texts(id).contains("widget_name: Errands"));
    }

    @Test
    public void pinningAsksTheLauncherWhenItCan() throws Exception {
        // The launcher here does not support pin requests, so canPin is false and pin answers
        // asked false.
        assertFalse(page.call("SnodWidgets", "canPin", "{}").data.getBoolean("canPin"));
        assertFalse(page.call("SnodWidgets", "pin", "{}").data.getBoolean("asked"));
        shadowOf(AppWidgetManager.getInstance(context)).setRequestPinAppWidgetSupported(true);
        assertTrue(page.call("SnodWidgets", "canPin", "{}").data.getBoolean("canPin"));
        // Once pinning is supported, a known kind is asked for, while an unknown kind still gets
        // asked false.
        assertTrue(page.call("SnodWidgets", "pin", "{\"kind\":\"notes\"}").data.getBoolean("asked"));
        assertFalse(page.call("SnodWidgets", "pin", "{\"kind\":\"games\"}").data.getBoolean("asked"));
    }
}

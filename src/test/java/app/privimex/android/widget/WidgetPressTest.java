/*
 * Drives presses on placed widgets and follows them into the queue the app reads through the
 * SnodWidgets plugin. A press sends a broadcast, an action is recorded for the signed-in account
 * and the face redraws. pendingActions then hands the queue over, and finishActions clears it. The
 * tests also cover the delayed regrouping of a checked note item, the step arrows on the board,
 * month and week faces, and a list press whose URI was altered after signing.
 */
package app.privimex.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.privimex.android.Page;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetPressTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own context field
     * and opens its own page.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Page page = Page.open();

    @Test
    public void aTickIsQueuedForTheSignedInAccountAndAnnounced() throws Exception {
        Widgets.signIn(page);
        int id = Widgets.place(TasksWidgetProvider.class, 300, 300);
        // Whole rows, so the tick is the widget's own TICK press rather than a list's.
        page.call("SnodWidgets", "setOptions", "{\"id\":" + id + ",\"choices\":{\"rows\":\"whole\"}}");
        Widgets.settle();
        assertTrue(Widgets.texts(id).contains("widget_count: 0 of 1 done"));
        int tickWidth = Widgets.find(id, app.privimex.android.R.id.row_tick).getWidth();
        Widgets.press(id, app.privimex.android.R.id.row_tick);
        assertEquals("app.privimex.android.widget.TICK", shadowOf(RuntimeEnvironment.getApplication())
            .getBroadcastIntents().get(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1).getAction());
        Widgets.settle();
        assertTrue(Widgets.texts(id).toString(), Widgets.texts(id).contains("widget_count: 1 of 1 done"));
        // The done ring, dot and check stand in the tick's place, so the press to untick keeps its room.
        assertEquals(tickWidth, Widgets.find(id, app.privimex.android.R.id.row_tick).getWidth());

        JSONArray actions = page.call("SnodWidgets", "pendingActions", "{}").data.getJSONArray("actions");
        assertEquals(1, actions.length());
        JSONObject tick = actions.getJSONObject(0);
        assertEquals("tick", tick.getString("kind"));
        assertEquals("t-1", tick.getString("taskId"));
        // The queued action carries the pressed task t-1 and the signed-in account's id, u-1.
        assertEquals("u-1", tick.getString("user"));

        // Announced before anyone listened: the event was kept for the first listener.
        List<JSObject> heard = new ArrayList<>();
        page.bridge.addListener("SnodWidgets", "actionsWaiting", heard::add);
        assertEquals(1, heard.size());

        // Actions are cleared by their stored key, not by task, so the app names exactly the
        // entries it has handled.
        page.call("SnodWidgets", "finishActions", "{\"keys\":[\"" + tick.getString("key") + "\"]}");
        assertEquals(0, page.call("SnodWidgets", "pendingActions", "{}").data.getJSONArray("actions").length());
    }

    @Test
    public void aCheckedItemLingersInPlaceThenMovesToTheDoneGroup() throws Exception {
        Widgets.signIn(page);
        int id = Widgets.place(NotesWidgetProvider.class, 300, 300);
        // Milk is the first check_box found, so the performClick below checks Milk.
        assertEquals(java.util.Arrays.asList("check_text: Milk", "check_text: Bread", "check_text: Eggs"), checks(id));

        Widgets.find(id, app.privimex.android.R.id.check_box).performClick();
        Widgets.settle();
        // Right after the press the count already reads 2 of 3, yet the order is unchanged; the
        // regrouping waits.
        assertEquals(java.util.Arrays.asList("check_text: Milk", "check_text: Bread", "check_text: Eggs"), checks(id));
        assertTrue(Widgets.texts(id).contains("widget_count: 2 of 3 done"));

        // The 2.2 s sleep outlasts the linger. Only after it does Milk move behind Bread.
        Thread.sleep(2200);
        Widgets.settle();
        assertEquals(java.util.Arrays.asList("check_text: Bread", "check_text: Milk", "check_text: Eggs"), checks(id));
        // The check is queued with the item's text, which the item signature also covers.
        JSONObject check = page.call("SnodWidgets", "pendingActions", "{}").data.getJSONArray("actions").getJSONObject(0);
        assertEquals("check", check.getString("kind"));
        assertEquals("Milk", check.getString("text"));

        // With whole rows the box is the widget's own CHECK press.
        page.call("SnodWidgets", "setOptions", "{\"id\":" + id + ",\"choices\":{\"rows\":\"whole\"}}");
        Widgets.settle();
        Widgets.press(id, app.privimex.android.R.id.check_box);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The count reads 3 of 3 even before any settle.
        assertEquals(NotesWidgetProvider.ACTION_CHECK, sent.get(sent.size() - 1).getAction());
        assertTrue(Widgets.texts(id).contains("widget_count: 3 of 3 done"));
        // Sleeping past the linger again lets the second regrouping run before the test ends.
        Thread.sleep(2200);
        Widgets.settle();
    }

    private static List<String> checks(int id) {
        List<String> out = new ArrayList<>();
        for (String text : Widgets.texts(id)) if (text.startsWith("check_text: ")) out.add(text);
        return out;
    }

    @Test
    public void theStepArrowsMoveTheBoardTheMonthAndTheWeek() {
        Widgets.signIn(page);
        int board = Widgets.place(TasksBoardWidgetProvider.class, 300, 300);
        // One step forward moves the board by two columns, from 1–2 to 3–4 of 4.
        Widgets.find(board, app.privimex.android.R.id.bdl_on).performClick();
        Widgets.settle();
        assertTrue(Widgets.texts(board).toString(), Widgets.texts(board).contains("bdl_where: 3–4 of 4"));

        int month = Widgets.place(CalendarWidgetProvider.class, 300, 360);
        page.call("SnodWidgets", "setOptions", "{\"id\":" + month + ",\"choices\":{\"show\":\"month\"}}");
        Widgets.settle();
        Widgets.find(month, app.privimex.android.R.id.month_on).performClick();
        Widgets.settle();
        java.util.Calendar next = java.util.Calendar.getInstance();
        // Setting day 1 before adding a month keeps the expected month independent of today's day
        // of the month.
        next.set(java.util.Calendar.DAY_OF_MONTH, 1);
        next.add(java.util.Calendar.MONTH, 1);
        assertTrue(Widgets.texts(month).contains("month_title: "
            + new java.text.SimpleDateFormat("MMM yyyy", java.util.Locale.ENGLISH).format(next.getTime())));

        int week = Widgets.place(CalendarWeekWidgetProvider.class, 360, 400);
        String thisWeek = title(week);
        Widgets.find(week, app.privimex.android.R.id.wk_back).performClick();
        Widgets.settle();
        // Back then on must land on the same week, so the two steps cancel each other out.
        assertFalse(thisWeek.equals(title(week)));
        Widgets.find(week, app.privimex.android.R.id.wk_on).performClick();
        Widgets.settle();
        assertEquals(thisWeek, title(week));
    }

    private static String title(int id) {
        for (String text : Widgets.texts(id)) if (text.startsWith("wk_title: ")) return text;
        return null;
    }

    @Test
    public void aListTickWithoutItsSignatureIsLeftAlone() throws Exception {
        // Sets account u-1 without placing any widget, so the presses below are checked against
        // u-1.
        page.call("SnodWidgets", "setAccount", "{\"userId\":\"u-1\"}");
        Intent signed = ListPress.pressTick(context, "t-9", false);
        // Keeps the signature from the signed press but replaces the whole query with done=1 and
        // that signature. The state then no longer matches what was signed.
        Uri forged = signed.getData().buildUpon().clearQuery()
            .appendQueryParameter("done", "1")
            .appendQueryParameter("sig", signed.getData().getQueryParameter("sig")).build();
        // Both presses go through the shared press template, filled in with each intent's data.
        ListPress.pressTemplate(context).send(context, 0, new Intent().setData(forged));
        Widgets.settle();
        assertEquals(0, page.call("SnodWidgets", "pendingActions", "{}").data.getJSONArray("actions").length());

        ListPress.pressTemplate(context).send(context, 0, signed);
        Widgets.settle();
        JSONArray actions = page.call("SnodWidgets", "pendingActions", "{}").data.getJSONArray("actions");
        assertEquals("t-9", actions.getJSONObject(0).getString("taskId"));
        // Only the genuine press was queued; the altered one left no entry behind.
        assertEquals(1, actions.length());
    }
}

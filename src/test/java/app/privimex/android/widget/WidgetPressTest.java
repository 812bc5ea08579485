package app.privimex.android.widget;

import static org.junit.Assert.assertEquals;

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
    private final Context context = RuntimeEnvironment.getApplication();
    private final Page page = Page.open();

    @Test
    public void aTickIsQueuedForTheSignedInAccountAndAnnounced() throws Exception {
        page.call("SnodWidgets", "setAccount", "{\"userId\":\"u-1\"}");
        SnodWidgetProvider.tick(context, "task/7", false).send();
        Widgets.settle();

        JSONArray actions = page.call("SnodWidgets", "pendingActions", "{}").data.getJSONArray("actions");
        assertEquals(1, actions.length());
        JSONObject tick = actions.getJSONObject(0);
        assertEquals("tick", tick.getString("kind"));
        assertEquals("task/7", tick.getString("taskId"));
        assertEquals("u-1", tick.getString("user"));

        // Announced before anyone listened: the event was kept for the first listener.
        List<JSObject> heard = new ArrayList<>();
        page.bridge.addListener("SnodWidgets", "actionsWaiting", heard::add);
        assertEquals(1, heard.size());

        page.call("SnodWidgets", "finishActions", "{\"keys\":[\"" + tick.getString("key") + "\"]}");
        assertEquals(0, page.call("SnodWidgets", "pendingActions", "{}").data.getJSONArray("actions").length());
    }

    @Test
    public void aListTickWithoutItsSignatureIsLeftAlone() throws Exception {
        page.call("SnodWidgets", "setAccount", "{\"userId\":\"u-1\"}");
        Intent signed = ListPress.pressTick(context, "t-9", false);
        Uri forged = signed.getData().buildUpon().clearQuery()
            .appendQueryParameter("done", "1")
            .appendQueryParameter("sig", signed.getData().getQueryParameter("sig")).build();
        ListPress.pressTemplate(context).send(context, 0, new Intent().setData(forged));
        Widgets.settle();
        assertEquals(0, page.call("SnodWidgets", "pendingActions", "{}").data.getJSONArray("actions").length());

        ListPress.pressTemplate(context).send(context, 0, signed);
        Widgets.settle();
        JSONArray actions = page.call("SnodWidgets", "pendingActions", "{}").data.getJSONArray("actions");
        assertEquals("t-9", actions.getJSONObject(0).getString("taskId"));
        assertEquals(1, actions.length());
    }
}

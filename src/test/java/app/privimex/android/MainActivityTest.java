/*
 * Checks under Robolectric that the opened app's bridge answers a call to each plugin the page
 * uses, that an unknown plugin is rejected, and that the widgets' deep link resolves to
 * MainActivity.
 */
package app.privimex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void theBridgeLoadsTheSixPluginsThePageCalls() throws Exception {
        // Set before the page opens, so the text-size plugin starts from this scale; the zoom of
        // 115 asserted below is what the test expects from it.
        RuntimeEnvironment.setFontScale(1.5f);
        Page page = Page.open();
        assertTrue(page.call("SnodSettings", "installSource", "{}").resolved());
        // No pin support is set up here, so canPin answers false, unlike in SnodStart.
        assertFalse(page.call("SnodWidgets", "canPin", "{}").data.getBoolean("canPin"));
        assertEquals("Only https addresses are fetched.",
            page.call("SnodLinkedFetch", "get", "{\"url\":\"http://example.com\"}").message);
        assertEquals(0, page.call("SnodBilling", "purchases", "{}").data.getInt("code"));
        assertEquals("Not a file Snod can save", page.call("SnodSaveFile", "saveAs", "{}").message);
        assertTrue(page.bridge.getPlugin("SnodTextSize") instanceof SnodTextSizePlugin);
        assertEquals(115, page.bridge.getWebView().getSettings().getTextZoom());
        // A plugin name the bridge doesn't know is rejected with code UNIMPLEMENTED.
        assertEquals("UNIMPLEMENTED", page.call("SnodMissing", "anything", "{}").code);
    }

    @Test
    public void aWidgetsLinkOpensMainActivity() {
        // The same scheme and host that SnodWidgetProvider.open builds.
        ResolveInfo opens = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(
            new Intent(Intent.ACTION_VIEW, Uri.parse("app.privimex.android://open/app/tasks/?add=1")), 0);
        assertEquals(MainActivity.class.getName(), opens.activityInfo.name);
    }
}

/*
 * Checks how the system font scale is split between the page and the WebView's text zoom. The page
 * is told at most 1.3 through the SnodAndroid bridge object, and the text zoom covers the rest. A
 * scale changed after load is applied again when the page next asks.
 */
package app.privimex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SnodTextSizePluginTest {

    @Test
    public void loadSetsTheZoomAndThePageReadsTheFoldedScale() {
        RuntimeEnvironment.setFontScale(2.0f);
        Page page = Page.open();
        // The zoom covers what the page does not: 2.0 / 1.3 ≈ 1.538, so the zoom is 154 percent.
        assertEquals(154, page.bridge.getWebView().getSettings().getTextZoom());
        SnodTextSizePlugin.FontScale exposed = (SnodTextSizePlugin.FontScale)
            shadowOf(page.bridge.getWebView()).getJavascriptInterface("SnodAndroid");
        // The page's share is capped at 1.3 however large the system scale is.
        assertEquals(1.3, exposed.fontScale(), 0.0);
    }

    @Test
    public void aScaleChangedSinceLoadIsPickedUpByTheNextQuery() {
        Page page = Page.open();
        assertEquals(100, page.bridge.getWebView().getSettings().getTextZoom());
        RuntimeEnvironment.setFontScale(1.5f);
        SnodTextSizePlugin.FontScale exposed = (SnodTextSizePlugin.FontScale)
            shadowOf(page.bridge.getWebView()).getJavascriptInterface("SnodAndroid");
        // Asking for the scale also re-reads the system scale and resets the zoom, which had been
        // 100 percent since load.
        assertEquals(1.3, exposed.fontScale(), 0.0);
        // 1.5 / 1.3 ≈ 1.154, so the zoom is 115 percent.
        assertEquals(115, page.bridge.getWebView().getSettings().getTextZoom());
    }

    @Test
    public void scalesUpToTheFoldStayWithThePage() {
        // Scales at or below the cap leave the zoom at 100 percent and reach the page unchanged,
        // including scales below 1.0.
        assertEquals(100, SnodTextSizePlugin.zoomPercent(0.85f));
        assertEquals(100, SnodTextSizePlugin.zoomPercent(1.3f));
        assertEquals(0.85, SnodTextSizePlugin.forPage(0.85f), 0.0);
        assertEquals(1.15, SnodTextSizePlugin.forPage(1.15f), 0.0);
    }
}

package app.privimex.android;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

// Feeds the user's system font scale into the web view's text zoom and answers
// synchronous JS queries for the same readings. The page is handed the scale up to
// FOLD_MAX; whatever lies beyond it is applied as the web view's text zoom.
@CapacitorPlugin(name = "SnodTextSize")
public class SnodTextSizePlugin extends Plugin {

  // The largest scale handed to the page.
  static final float FOLD_MAX = 1.3f;

  // The system scale, capped at FOLD_MAX.
  static float folded(float systemScale) {
    return Math.min(systemScale, FOLD_MAX);
  }

  // The value the page reads: the folded scale, rounded to two places.
  static double forPage(float systemScale) {
    // 1.15 gives 1.15. 2.0 folds to 1.3.
    return Math.round(folded(systemScale) * 100) / 100.0;
  }

  // The web view's text zoom: the part of the system scale the page isn't handed, as a
  // percentage. 100 while the scale is at or below FOLD_MAX.
  static int zoomPercent(float systemScale) {
    // 2.0 gives 100 × 2.0 / 1.3 = 153.8, so 154; the page's 1.3 times 1.54 restores about 2.0. Any
    // scale up to 1.3, like 0.85, gives 100.
    return Math.round(100f * systemScale / folded(systemScale));
  }

  static final class FontScale {
    private final Activity activity;
    private final WebView webView;

    // The text zoom last set on the web view; -1 before the first.
    private int zoom = -1;

    FontScale(Activity activity, WebView webView) {
      this.activity = activity;
      this.webView = webView;
    }

    private float system() {
      return activity.getResources().getConfiguration().fontScale;
    }

    void applyZoom() {
      int percent = zoomPercent(system());
      // fontScale() runs on every page query, so the zoom is only set when it changes.
      if (percent != zoom) {
        zoom = percent;
        webView.getSettings().setTextZoom(percent);
      }
    }

    // Called from the web view's background thread; the zoom is applied on the UI thread.
    @JavascriptInterface
    public double fontScale() {
      // WebView settings must be touched on the UI thread. Each query also picks up a font scale
      // changed since the last one.
      activity.runOnUiThread(this::applyZoom);
      return forPage(system());
    }
  }

  @Override
  public void load() {
    WebView wv = getBridge().getWebView();
    FontScale fontScale = new FontScale(getActivity(), wv);

    // Sets the zoom before the page asks for anything.
    fontScale.applyZoom();
    // Exposes fontScale() to the page as "SnodAndroid".
    wv.addJavascriptInterface(fontScale, "SnodAndroid");
  }
}

package app.privimex.android.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.privimex.android.MainActivity;

/**
 * The widget configuration entry: accepts the placed widget, redraws the
 * widgets and opens the app's widget settings for it, then finishes.
 */
public class WidgetSettingsActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    int widgetId = getIntent() == null ? AppWidgetManager.INVALID_APPWIDGET_ID
        : getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID);
    // Without a widget id the configuration is cancelled
    Intent result = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    // The result carries the widget id either way and is set before finish(), as the host
    // requires.
    setResult(widgetId == AppWidgetManager.INVALID_APPWIDGET_ID
        ? RESULT_CANCELED : RESULT_OK, result);
    if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
      SnodWidgetProvider.renderAll(this, "placed");
      // NEW_TASK because this activity finishes at once. The link carries the widget id for the
      // settings screen.
      startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("app.privimex.android://open/settings/widgets/?widget=" + widgetId),
          this, MainActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
    // Finishes immediately, whether or not a widget id came.
    finish();
  }
}

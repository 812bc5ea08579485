/*
 * Routes each widget broadcast by its action string to a static handler, passing the pending
 * result from goAsync so the handler can finish its work after onReceive returns. Every action
 * except midnight also needs a data URI; an intent without one, or with any other action, is
 * dropped without a reply.
 */
package app.privimex.android.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the widget broadcasts (ticks, midnight, redraws, month turns,
 * checks and list presses) and hands each to its handler asynchronously.
 */
public class WidgetPressReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("app.privimex.android.widget.TICK".equals(action) && intent.getData() != null) {
      SnodWidgetProvider.tickPressed(context, intent.getData(), goAsync());
    } else if ("app.privimex.android.widget.MIDNIGHT".equals(action)) {
      SnodWidgetProvider.renderAll(context, "midnight", goAsync());
    } else if ("app.privimex.android.widget.REDRAW".equals(action) && intent.getData() != null) {
      WidgetKind kind = WidgetKind.of(intent.getData().getLastPathSegment());
      // The reason is "on-time" only when the data URI's on-time parameter is exactly "1"; a
      // missing or other value gives "clock-step".
      String reason = "1".equals(intent.getData().getQueryParameter("on-time"))
          ? "on-time" : "clock-step";
      // When the last path segment names no known kind, nothing is rendered and goAsync is never
      // called.
      if (kind != null) SnodWidgetProvider.renderKind(context, kind, reason, goAsync());
    } else if ("app.privimex.android.widget.MONTH".equals(action) && intent.getData() != null) {
      SnodWidgetProvider.monthPressed(context, intent.getData(), goAsync());
    } else if ("app.privimex.android.widget.CHECK".equals(action) && intent.getData() != null) {
      NotesWidgetProvider.checkPressed(context, intent.getData(), goAsync());
    } else if ("app.privimex.android.widget.LIST".equals(action) && intent.getData() != null) {
      ListPress.pressed(context, intent.getData(), goAsync());
    }
  }
}

package app.privimex.android.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Coalesces redraw requests into a single repaint of every widget, posted on
 * the main thread.
 */
final class WidgetRefresh {

  /** Quiet this long and the repaint runs. */
  static final long SETTLE_MS = 1000;
  /** A burst never waits longer than this from its start. */
  static final long MAX_WAIT_MS = 3000;

  private static Handler main;
  private static Runnable waiting;
  private static long burstStart;

  private WidgetRefresh() {}

  /** When a repaint requested at {@code now} runs: a second after the request,
      but no later than three seconds after the burst started. */
  static long dueAt(long now, long burst) {
    // With a burst started at 0 and a request at 2500, this gives min(3500, 3000) = 3000.
    return Math.min(now + SETTLE_MS, burst + MAX_WAIT_MS);
  }

  static synchronized void request(Context context, String reason) {
    if (main == null) main = new Handler(Looper.getMainLooper());
    // uptimeMillis is the clock postAtTime expects.
    long now = SystemClock.uptimeMillis();
    if (waiting != null) {
      // A pending repaint is replaced; the burst keeps its start
      main.removeCallbacks(waiting);
    } else {
      burstStart = now;
    }
    // The runnable holds the application context, not the caller's.
    Context app = context.getApplicationContext();
    waiting = () -> {
      // Cleared under the lock before rendering, so a request arriving during the repaint starts a
      // new burst.
      synchronized (WidgetRefresh.class) {
        waiting = null;
      }
      SnodWidgetProvider.renderAll(app, reason);
    };
    main.postAtTime(waiting, dueAt(now, burstStart));
  }
}

package app.privimex.android.widget;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.ExecutionException;

/** Test helpers for the widgets. */
public final class Widgets {
    private Widgets() {}

    /** Lets broadcasts arrive and the widget work queued behind them finish. */
    public static void settle() {
        try {
            for (int round = 0; round < 3; round++) {
                shadowOf(Looper.getMainLooper()).idle();
                SnodWidgetProvider.WORK.submit(() -> { }).get();
            }
            shadowOf(Looper.getMainLooper()).idle();
        } catch (InterruptedException | ExecutionException e) {
            throw new AssertionError(e);
        }
    }
}

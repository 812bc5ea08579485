/*
 * Lets Robolectric tests act as the web page. open starts MainActivity through its lifecycle and
 * takes its Capacitor bridge. start sends a plugin call with JSON arguments and returns an Answer
 * at once. call and await block on that Answer while running the main looper, so the plugin's
 * main-thread work and callbacks can happen. The bridge callback fills Answer and releases it
 * through a one-count latch.
 */
package app.privimex.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The page's side of the bridge in tests: opens the app and calls its plugins by name. */
public final class Page {
    public final ActivityController<? extends BridgeActivity> controller;
    public final BridgeActivity activity;
    public final Bridge bridge;

    private Page(ActivityController<? extends BridgeActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.bridge = activity.getBridge();
    }

    public static Page open() {
        // setup drives the activity through create, start and resume, so the bridge exists before
        // the constructor reads it.
        return new Page(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** What a call answered: data when resolved, else the message and code of its rejection. */
    public static final class Answer {
        public JSObject data;
        public String message;
        public String code;
        public Exception error;
        /**
         * Counted down once, by whichever of resolved or rejected fires.
         */
        private final CountDownLatch done = new CountDownLatch(1);

        public boolean resolved() {
            return data != null;
        }
    }

    /** Starts a call; the answer may come later. */
    public Answer start(String plugin, String method, String json) {
        Answer answer = new Answer();
        JSObject data;
        try {
            // Bad JSON fails at once, carrying the offending text.
            data = new JSObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(json, e);
        }
        bridge.callPluginMethod(plugin, method, data, new PluginCall.Answer() {
            @Override public void resolved(JSObject result) {
                answer.data = result;
                answer.done.countDown();
            }

            @Override public void rejected(String message, String code, Exception error) {
                answer.message = message;
                answer.code = code;
                answer.error = error;
                answer.done.countDown();
            }
        });
        return answer;
    }

    /** Calls and waits for the answer, running the main looper meanwhile. */
    public Answer call(String plugin, String method, String json) {
        return await(start(plugin, method, json));
    }

    public static Answer await(Answer answer) {
        long until = System.currentTimeMillis() + 30_000;
        try {
            // Polls in 5 ms slices and idles the main looper between them; without the idling,
            // work posted to the main thread would never run and the latch would never open.
            while (!answer.done.await(5, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle();
                // Gives up after 30 seconds.
                if (System.currentTimeMillis() > until) throw new AssertionError("no answer");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return answer;
    }

    public static boolean answered(Answer answer) {
        // Checks without blocking or running the looper.
        return answer.done.getCount() == 0;
    }
}

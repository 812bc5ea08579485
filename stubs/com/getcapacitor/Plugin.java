// Stands in for the Capacitor bridge: the base of every plugin, with its events and the
// activities it starts for a result.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {
    private Bridge bridge;
    private Activity activity;
    private Context context;
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retained = new HashMap<>();

    void attach(Bridge bridge, Activity activity, Context context) {
        this.bridge = bridge;
        this.activity = activity;
        this.context = context;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return context;
    }

    public void load() {}

    protected void handleOnDestroy() {}

    /** The page listens for one of this plugin's events; events retained for it arrive now. */
    public void addListener(String eventName, Consumer<JSObject> listener) {
        List<JSObject> waiting;
        synchronized (this) {
            listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(listener);
            waiting = retained.remove(eventName);
        }
        if (waiting != null) for (JSObject data : waiting) listener.accept(data);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    /** With retainUntilConsumed, an event nobody hears is kept for the first listener added. */
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<Consumer<JSObject>> heard;
        synchronized (this) {
            List<Consumer<JSObject>> all = listeners.get(eventName);
            if (all == null || all.isEmpty()) {
                if (retainUntilConsumed) {
                    retained.computeIfAbsent(eventName, name -> new ArrayList<>()).add(data);
                }
                return;
            }
            heard = new ArrayList<>(all);
        }
        // Listeners are called directly on the notifying thread in this stub, whereas Capacitor
        // sends the event to the page through the web view.
        for (Consumer<JSObject> listener : heard) listener.accept(data);
    }

    /** The result reaches this plugin's @ActivityCallback method named callbackName. */
    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startForResult(this, call, intent, callbackName);
    }
}

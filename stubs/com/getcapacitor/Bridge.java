// Stands in for the Capacitor bridge: holds the web view and the loaded plugins, takes the
// page's calls by plugin name and method name, and hands activity results back to plugins.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, Object[]> forResult = new HashMap<>();
    private int nextRequest = 1000;

    Bridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }

    /** Creates a registered plugin with this bridge, its activity and context, and loads it. */
    void add(Class<? extends Plugin> type) {
        try {
            Plugin plugin = type.getDeclaredConstructor().newInstance();
            plugin.attach(this, activity, activity);
            plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            plugin.load();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't load plugin " + type.getName(), e);
        }
    }

    public Plugin getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    /** The page calls a plugin's @PluginMethod with JSON data; the answer reaches answer. */
    public void callPluginMethod(String pluginName, String methodName, JSObject data,
            PluginCall.Answer answer) {
        PluginCall call = new PluginCall(data, answer);
        Plugin plugin = plugins.get(pluginName);
        Method method = null;
        if (plugin != null) {
            for (Method one : plugin.getClass().getMethods()) {
                if (one.getName().equals(methodName) && one.isAnnotationPresent(PluginMethod.class)) {
                    method = one;
                }
            }
        }
        if (method == null) {
            call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented on android",
                "UNIMPLEMENTED");
            return;
        }
        try {
            // The plugin method runs at once on the caller's thread in this stub, whereas
            // Capacitor hands plugin calls to its own background handler thread.
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(pluginName + "." + methodName + " failed", e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page listens for a plugin's event. */
    public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
        plugins.get(pluginName).addListener(eventName, listener);
    }

    void startForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        int request;
        synchronized (this) {
            request = nextRequest++;
            forResult.put(request, new Object[] {plugin, call, callbackName});
        }
        // Results go through the activity's own startActivityForResult, with request codes
        // counting up from 1000, and return through BridgeActivity.onActivityResult; Capacitor
        // instead uses ActivityResultLauncher.
        activity.startActivityForResult(intent, request);
    }

    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Object[] waiting;
        synchronized (this) {
            waiting = forResult.remove(requestCode);
        }
        if (waiting == null) return false;
        Plugin plugin = (Plugin) waiting[0];
        for (Method method : plugin.getClass().getDeclaredMethods()) {
            if (method.getName().equals(waiting[2])
                    && method.isAnnotationPresent(ActivityCallback.class)) {
                try {
                    method.setAccessible(true);
                    method.invoke(plugin, waiting[1], new ActivityResult(resultCode, data));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("activity callback " + waiting[2] + " failed", e);
                }
                return true;
            }
        }
        return false;
    }

    void destroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }
}

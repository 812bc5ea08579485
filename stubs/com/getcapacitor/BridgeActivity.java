// Stands in for the Capacitor bridge: the activity that builds the bridge, a web view with
// the registered plugins created and loaded.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is loaded into this web view in this stub, whereas Capacitor serves the app's
        // web assets into its own.
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView);
        for (Class<? extends Plugin> plugin : initialPlugins) bridge.add(plugin);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!bridge.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        if (bridge != null) bridge.destroy();
        super.onDestroy();
    }
}

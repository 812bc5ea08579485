/*
 * Starts the Capacitor bridge activity with six plugin classes registered, so the web page can
 * reach each of them by its plugin name.
 */
package app.privimex.android;

import android.os.Bundle;

import app.privimex.android.billing.SnodBillingPlugin;
import app.privimex.android.linked.LinkedFetchPlugin;
import app.privimex.android.widget.SnodWidgetsPlugin;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(SnodSettingsPlugin.class);
    registerPlugin(SnodWidgetsPlugin.class);
    registerPlugin(LinkedFetchPlugin.class);
    registerPlugin(SnodBillingPlugin.class);
    registerPlugin(SnodTextSizePlugin.class);
    registerPlugin(SnodSaveFilePlugin.class);
    // The registrations come before super.onCreate because the bridge is built there and only
    // picks up plugins registered beforehand.
    super.onCreate(savedInstanceState);
  }
}

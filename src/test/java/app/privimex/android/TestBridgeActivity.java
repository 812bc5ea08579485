package app.privimex.android;

import android.os.Bundle;

import app.privimex.android.billing.SnodBillingPlugin;
import app.privimex.android.linked.LinkedFetchPlugin;

import com.getcapacitor.BridgeActivity;

public class TestBridgeActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(SnodSettingsPlugin.class);
        registerPlugin(LinkedFetchPlugin.class);
        registerPlugin(SnodBillingPlugin.class);
        registerPlugin(SnodTextSizePlugin.class);
        registerPlugin(SnodSaveFilePlugin.class);
        super.onCreate(savedInstanceState);
    }
}

package com.jalvevex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the plugins BEFORE Capacitor starts, so the web layer can find them.
        registerPlugin(LiveLocationPlugin.class);
        // Each class is found by the web layer under the name given in its @CapacitorPlugin
        // annotation.
        registerPlugin(ContactPickPlugin.class);
        registerPlugin(SaveFilePlugin.class);
        registerPlugin(S360PushPlugin.class);
        registerPlugin(GoogleLoginPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

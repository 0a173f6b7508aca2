/*
 * Registers MPFilesPlugin before super.onCreate, so the plugin exists when the Capacitor bridge is
 * created.
 */
package rs.seltetec.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(MPFilesPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

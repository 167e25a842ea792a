/*
 * Android activity hosting the Capacitor web bridge, with the app's three native plugins added.
 */
package cn.dordalor.music;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void load() {
        this.registerPlugin(AuroraPlayerPlugin.class);
        this.registerPlugin(AuroraFilesPlugin.class);
        this.registerPlugin(AuroraLoginPlugin.class);
        // Plugins are registered before super.load() so they exist when the bridge is built.
        super.load();
    }
}

// Stand-in for Flutter's PlatformPlugin (Flutter isn't served here). It applies the system UI
// overlays the Dart side asks for; the stand-in's Dart side asks for none.
package io.flutter.plugin.platform;

import android.app.Activity;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

public class PlatformPlugin {
    private Activity activity;
    private final PlatformChannel platformChannel;

    public PlatformPlugin(Activity activity, PlatformChannel platformChannel) {
        this.activity = activity;
        this.platformChannel = platformChannel;
    }

    public void updateSystemUiOverlays() {
    }

    public void destroy() {
        activity = null;
    }
}

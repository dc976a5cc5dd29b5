// Stand-in for Flutter's platform channel (Flutter isn't served here). The Dart side asks nothing of
// the platform in the stand-in, so the channel only binds the engine's Dart side.
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;

public class PlatformChannel {
    public final DartExecutor dartExecutor;

    public PlatformChannel(DartExecutor dartExecutor) {
        this.dartExecutor = dartExecutor;
    }
}

// Stand-in for Flutter's navigation channel (Flutter isn't served here): tells the Dart side's
// navigator which route to show.
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

public class NavigationChannel {
    private final DartExecutor dartExecutor;

    public NavigationChannel(DartExecutor dartExecutor) {
        this.dartExecutor = dartExecutor;
    }

    public void setInitialRoute(String initialRoute) {
        dartExecutor.send(DartExecutor.NAVIGATION, new MethodCall("setInitialRoute", initialRoute), null);
    }

    public void pushRoute(String route) {
        dartExecutor.send(DartExecutor.NAVIGATION, new MethodCall("pushRoute", route), null);
    }

    public void popRoute() {
        dartExecutor.send(DartExecutor.NAVIGATION, new MethodCall("popRoute", null), null);
    }
}

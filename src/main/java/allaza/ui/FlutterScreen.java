package allaza.ui;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import allaza.utilities.Log;

/**
 * One SDK screen: a Flutter route with the state it shows. The screen lives in a FlutterScreenHost,
 * which routes the Dart side's method calls to it.
 */
public class FlutterScreen {
    private static final Log log = new Log("FlutterScreen", true, true, true);

    /**
     * Set by the host that shows this screen, and cleared when the screen is swapped out.
     */
    public FlutterScreenHost host;
    public final HashMap<String, Object> state;
    public final String route;
    /**
     * The Dart screen that draws the route, such as "OptionsScreen" or "NoticeScreen".
     */
    public final String flutterScreen;
    /**
     * Name for analytics.
     */
    public final String screenName;

    public FlutterScreen(String route, String flutterScreen, HashMap<String, Object> state, String screenName) {
        this.route = route;
        this.flutterScreen = flutterScreen;
        this.state = state;
        this.screenName = screenName;
    }

    /**
     * Merges the values into the state and, once a host shows this screen, sends the whole state to
     * the Dart side.
     */
    public void setState(Map<String, Object> values) {
        if (values != state) {
            state.putAll(values);
        }
        if (host != null && host.channel != null) {
            host.channel.invokeMethod("setState", state);
        }
    }

    public String stateString(String key, String defaultValue) {
        Object value = state.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    /**
     * Answers the call and closes the host.
     */
    public void dismiss(FlutterScreenHost host, MethodCall call, MethodChannel.Result result) {
        result.success(null);
        host.close(false);
    }

    /**
     * Methods that no screen takes are only logged.
     */
    public void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        log.info(flutterScreen + " (" + route + ") has no method " + call.method);
    }

    /**
     * Runs once the host shows this screen.
     */
    public void onStart() {
    }

    /**
     * Shows another screen in the same host.
     */
    public void setScreen(FlutterScreen screen) {
        host.setScreen(screen);
        screen.setState(screen.state);
    }
}

package allaza.ui;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import allaza.Rockstar;

/**
 * A notice with a heading, text and buttons on the "/notice" route. Dismissing it runs the
 * callback, then closes the host.
 */
public class FlutterNoticeScreen extends FlutterScreen {
    private Rockstar.Callback dismissed;

    public FlutterNoticeScreen(HashMap<String, Object> state, Rockstar.Callback dismissed, String screenName) {
        super("/notice", "NoticeScreen", state, screenName);
        this.dismissed = dismissed;
    }

    @Override
    public void dismiss(FlutterScreenHost host, MethodCall call, MethodChannel.Result result) {
        dismissed.callback();
        super.dismiss(host, call, result);
    }
}

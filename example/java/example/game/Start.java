/*
 * Runs one Robolectric test from a plain main method and prints what the player would see. The
 * test starts ServiceStandIn, adds a product to the store, launches GameActivity on a Device and
 * lets it settle. It then prints what the game heard from the SDK, any intents sent outside the
 * game, the screen on top with its state, and any open dialog. Failures print their traces, and
 * the exit status reports the result.
 */
package example.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.Store;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import allaza.ui.BrowserScreen;
import allaza.ui.FlutterScreenHost;
import standin.ServiceStandIn;

/**
 * The start: launches the game on a device under Robolectric (the host here), with the services
 * stand-in running and the store listing the full game, and prints what the player sees until only
 * the player could go on.
 */
public class Start {
    public static void main(String[] args) {
        // JUnitCore runs the nested class under its RobolectricTestRunner, which gives Device its
        // simulated application and main looper.
        org.junit.runner.Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status is 0 when the test passed and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        /**
         * Index into GameActivity.heard of the first line not yet printed; show advances it, so a
         * second call prints only newer lines.
         */
        private int heardShown = 0;

        @Test
        public void play() {
            ServiceStandIn services = ServiceStandIn.start();
            Store.addProduct("harborrun.fullgame", "€4.99");
            Device device = new Device();
            say("The player opens the game.");
            device.launch(GameActivity.class);
            // launch has already settled once; this second settle gives work started during that
            // first round 300 ms of quiet in which to finish.
            device.settle();
            show(device);
            say("Only the player can go on from here.");
            services.stop();
        }

        private void show(Device device) {
            List<String> heard = GameActivity.heard;
            for (; heardShown < heard.size(); heardShown++) {
                say("game heard " + heard.get(heardShown));
            }
            // device.outside holds intents whose component could not be loaded as a class, such as
            // a browser intent; getData shows the address it carries.
            for (Intent intent : device.outside) {
                say("opened outside the game: " + intent.getData());
            }
            // The last branch calls top.getClass(), so at least one activity must be on the stack.
            Activity top = device.top();
            if (top instanceof FlutterScreenHost) {
                say("screen " + device.route() + " \"" + screenName() + "\"");
                // TreeMap sorts the state by key, so the printed lines come out in a stable order.
                for (Map.Entry<String, Object> entry : new TreeMap<>(device.shown()).entrySet()) {
                    say("  " + entry.getKey() + ": " + entry.getValue());
                }
            } else if (top instanceof BrowserScreen) {
                say("browser page " + device.page());
            } else {
                say("the game shows " + top.getClass().getSimpleName());
            }
            Dialog dialog = device.dialog();
            if (dialog != null) {
                TextView message = dialog.findViewById(android.R.id.message);
                // Falls back to the dialog's toString when it has no android.R.id.message view, as
                // with a dialog that is not an AlertDialog.
                say("dialog: " + (message != null ? message.getText() : dialog));
            }
        }

        private static String screenName() {
            // The name comes from the newest "screen_view" event in the analytics event list; ""
            // when none was logged.
            List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events;
            for (int i = events.size() - 1; i >= 0; i--) {
                if (events.get(i).name.equals("screen_view")) {
                    return events.get(i).params.getString("screen_name");
                }
            }
            return "";
        }

        private static void say(String line) {
            System.out.println(line);
        }
    }
}

package example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import allaza.sdk.R;
import standin.ServiceStandIn;

/**
 * Plays Android and the person holding the device, under Robolectric: it opens each activity that
 * is started as Android would (pausing and stopping the one below, handing back results), lets the
 * main thread run, and taps the Dart side of the SDK's screens, the web pages and the dialogs.
 */
public class Device {
    private static final String INTEROP = "sdkui/interop";

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Intents for other apps (the browser, the store), which open outside the game. */
    public final List<Intent> outside = new ArrayList<>();

    /** Opens the activity as the launcher would. */
    public <T extends Activity> T launch(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        stack.push(controller);
        settle();
        return controller.get();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Lets the device run until nothing moves for a moment. */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 300) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /** Lets the device run until the condition holds; false after ten seconds without. */
    public boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main thread's due work (the clock moves on 100 ms), then opens and closes activities. */
    private boolean step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        boolean moved = false;
        Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
            open(intent);
            moved = true;
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            if (controller.get().isFinishing()) {
                close(controller);
                moved = true;
            }
        }
        if (!moved) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return moved;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        Class<? extends Activity> activityClass = null;
        if (intent.getComponent() != null) {
            try {
                activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                activityClass = null;
            }
        }
        if (activityClass == null) {
            outside.add(intent);
            return;
        }
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null && !below.get().isFinishing()) {
            below.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        stack.push(controller);
        if (below != null && !below.get().isFinishing()) {
            below.stop();
        }
    }

    private void close(ActivityController<? extends Activity> controller) {
        boolean wasTop = stack.peek() == controller;
        stack.remove(controller);
        Activity finished = controller.get();
        if (wasTop) {
            controller.pause();
            ActivityController<? extends Activity> below = stack.peek();
            if (below != null) {
                shadowOf(below.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                if (!below.get().isFinishing()) {
                    below.restart().resume();
                }
            }
        }
        controller.stop().destroy();
    }

    // ---- the person at the SDK's Flutter screens ----

    /** The Dart side of the screen on top. */
    public DartExecutor dart() {
        List<DartExecutor> running = DartExecutor.running();
        return running.isEmpty() ? null : running.get(running.size() - 1);
    }

    /** The route the Dart side shows. */
    public String route() {
        List<String> routes = dart().routes();
        return routes.isEmpty() ? null : routes.get(routes.size() - 1);
    }

    /** The state the screen on top shows, as the Dart side asks for it when it starts. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> shown() {
        DartExecutor dart = dart();
        dart.call(INTEROP, "requestinitialstate", null);
        List<MethodCall> calls = dart.received(INTEROP);
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).method.equals("setState")) {
                return new HashMap<>((Map<String, Object>) calls.get(i).arguments);
            }
        }
        return new HashMap<>();
    }

    /** Taps what sends the method in the screen on top, then lets the device run. */
    public DartExecutor.Reply tap(String method, Object arguments) {
        DartExecutor.Reply reply = dart().call(INTEROP, method, arguments);
        settle();
        return reply;
    }

    // ---- the person at a web page (the WebView under Robolectric loads nothing) ----

    public WebView webView() {
        return top().findViewById(R.id.webview);
    }

    /** The address the browser screen on top was given. */
    public String page() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** Fills in and sends the page's form; a redirect goes to the browser screen as the WebView would. */
    public boolean submit(Map<String, String> fields) {
        String location = ServiceStandIn.submit(page(), fields);
        if (location == null) {
            return false;
        }
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), location);
        settle();
        return true;
    }

    // ---- dialogs ----

    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}

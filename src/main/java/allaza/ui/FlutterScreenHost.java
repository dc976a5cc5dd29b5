/*
 * Shows a FlutterScreen inside an activity that owns its own FlutterEngine. launch stores the
 * screen and orientation in a static map under a random UUID and puts only that key in the Intent.
 * onCreate looks the key up, starts the engine at the screen's route, sends the "sdkui/interop"
 * channel calls to the screen and attaches a FlutterView. Lifecycle callbacks are passed to the
 * engine's lifecycle channel and activity control surface. close removes the map entry and
 * finishes with a result that may carry a "closeup" flag, so a host that launched another host
 * closes as well.
 */
package allaza.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import io.flutter.embedding.android.ExclusiveAppComponent;
import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformPlugin;

import java.util.HashMap;
import java.util.UUID;

import allaza.Rockstar;
import allaza.sdk.R;
import allaza.utilities.Log;

public class FlutterScreenHost extends AppCompatActivity implements ExclusiveAppComponent {
    private static final Log log = new Log("FlutterScreenHost", true, true, true);

    /**
     * Holds the objects launch gives to onCreate, which cannot travel inside the Intent, so they
     * wait here under the Intent's UUID.
     */
    private static class PendingLaunch {
        public FlutterScreen screen;
        public Orientation orientation;
    }
    /**
     * Shared by every host and guarded by synchronizing on the map itself. Entries are added in
     * launch and removed in close; onCreate only reads them, so an activity recreated with the
     * same Intent still finds its launch.
     */
    private static HashMap<String, PendingLaunch> pendingLaunches = new HashMap<>();
    /**
     * Request code passed to startActivityForResult, so onActivityResult can tell a result that
     * came from another host.
     */
    private static int FLUTTERSCREENCLOSEDRESULT = 37418;

    /**
     * Set in onCreate and cleared of its handler in onDestroy.
     */
    public MethodChannel channel;

    private FlutterScreen screen;
    /**
     * Read on every onResume, so a change takes effect at the next resume.
     */
    public boolean hideNotch = true;
    public boolean hideNavigationBar = true;

    private FlutterEngine engine = null;
    private FlutterView flutterView = null;
    private PlatformPlugin platformPlugin = null;
    /**
     * Makes close run once; any later call returns at once.
     */
    private boolean closed = false;

    public enum Orientation {
        INDIFFERENT,
        PORTRAIT,
        LANDSCAPE
    }

    /**
     * If Rockstar is not configured, setup is tried with the given activity and empty callbacks; a
     * failure is only logged and the launch goes on. overridePendingTransition(0, 0) removes the
     * switch animation.
     */
    public static void launch(Activity a, FlutterScreen s, Orientation o) {
        String guid = UUID.randomUUID().toString();

        if (!Rockstar.configured) {
            // Attempt to initialise Rockstar with the Activity that was provided.
            log.error("Rockstar not configured (??) - attempting to initialize");
            try {
                Rockstar.setup(a, () -> {}, reason -> {});
            } catch (Exception e) {
                log.error("Failed to initialize Rockstar API", e);
            }
        }

        PendingLaunch pl = new PendingLaunch();
        pl.screen = s;
        pl.orientation = o;

        synchronized (pendingLaunches) {
            pendingLaunches.put(guid, pl);
        }

        Intent intent = new Intent(a, FlutterScreenHost.class);
        intent.putExtra("PENDINGID", guid);
        a.startActivityForResult(intent, FLUTTERSCREENCLOSEDRESULT);
        a.overridePendingTransition(0, 0);
    }

    /**
     * When closeUp is true the caller also closes. For a chain A→B→C, C.close(true) makes B's
     * onActivityResult call close(true), which in turn closes A.
     */
    public void close(boolean closeUp) {
        if (closed) return;
        closed = true;

        String guid = getIntent().getStringExtra("PENDINGID");

        if (guid != null) {
            synchronized (FlutterScreenHost.pendingLaunches) {
                FlutterScreenHost.pendingLaunches.remove(guid);
            }
        }

        Intent resultIntent = new Intent();
        if (closeUp) {
            resultIntent.putExtra("closeup", true);
        }
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void detachFromFlutterEngine() {

    }

    /**
     * Returns this activity as the component that holds the engine.
     */
    @Override
    public Object getAppComponent() {
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result under this host's request code with RESULT_OK and closeup=true closes this
        // host too; other results just pass through.
        if (requestCode == FLUTTERSCREENCLOSEDRESULT) {
            if (resultCode == RESULT_OK) {
                Bundle resultBundle = data.getExtras();

                if (resultBundle != null) {
                    if (resultBundle.getBoolean("closeup")) {
                        close(true);
                    }
                }
            }
        }

        // Every result, host results included, is also passed to the engine's plugins.
        ActivityControlSurface control = this.engine.getActivityControlSurface();
        if (control != null) control.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back presses are swallowed, so the screen has to end through close or finish.
     */
    @Override
    public void onBackPressed() {
        // don't allow user to back out
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null) {
            log.error("Instance of " + getClass().getName() + " started with no Intent");
            finish();
            return;
        }

        PendingLaunch pending;
        synchronized (pendingLaunches) {
            String guid = getIntent().getStringExtra("PENDINGID");
            pending = (guid != null) ? pendingLaunches.get(guid) : null;

            // With no key or no stored launch, the activity finishes before any engine is built.
            if (pending == null || guid == null) {
                log.error("PendingLaunch not found. Guid:" + guid + ", pending: " + pending);
                finish();
                return;
            }
        }

        setOrientation(pending.orientation);
        this.screen = pending.screen;
        // Links the screen to this activity so the screen can reach the host and its channel.
        this.screen.host = this;
        this.engine = new FlutterEngine(getApplicationContext());

        channel = new MethodChannel(engine.getDartExecutor(), "sdkui/interop");
        // "dismiss" and "requestinitialstate" are handled here and every other method goes to the
        // screen. On "requestinitialstate" the screen's stored state is passed back through
        // setState and the call completes with null.
        channel.setMethodCallHandler((call, result) -> {
            switch(call.method) {
                case "dismiss":
                    screen.dismiss(this, call, result);
                    break;
                case "requestinitialstate":
                    screen.setState(screen.state);
                    result.success(null);
                    break;
                default:
                    screen.handleMethodCall(call, result);
            }
        });

        // The initial route has to be set before executeDartEntrypoint, because Dart reads it when
        // it starts.
        engine.getNavigationChannel().setInitialRoute(this.screen.route);
        engine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        this.platformPlugin = new PlatformPlugin(this, engine.getPlatformChannel());

        // Attach activity
        engine.getActivityControlSurface().attachToActivity(this, getLifecycle());

        // Build UI
        setContentView(R.layout.flutter_activity);
        flutterView = new FlutterView(this);
        ConstraintLayout layout = findViewById(R.id.fluttercontainer);
        // Index -1 adds the view as the last child, so it draws above the layout's other children.
        layout.addView(flutterView, -1);
        flutterView.attachToFlutterEngine(engine);

        // Analytics and the screen's onStart run only once the view is attached to the engine.
        sendScreenView();

        this.screen.onStart();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: plugins detach from the activity, the platform plugin is destroyed, Dart
        // is told the app is detached, the channel handler and view let go of the engine, and only
        // then is the engine destroyed.
        super.onDestroy();
        if (null != engine) {
            ActivityControlSurface control = engine.getActivityControlSurface();
            if (null != control) {
                control.detachFromActivity();
            }
        }
        if (platformPlugin != null) {
            platformPlugin.destroy();
            platformPlugin = null;
        }
        if (engine != null) engine.getLifecycleChannel().appIsDetached();
        if (channel != null) channel.setMethodCallHandler(null);
        if (flutterView != null) flutterView.detachFromFlutterEngine();
        if (engine != null) engine.destroy();
    }

    @Override
    protected void onPause() {
        // Maps pause to inactive, stop to paused and resume to resumed on the Flutter lifecycle
        // channel.
        engine.getLifecycleChannel().appIsInactive();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ActivityControlSurface control = engine.getActivityControlSurface();
        if (null != control) {
            control.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        if (this.hideNotch) {
            // Short-edges mode lets the window draw into the display cutout. It is set before
            // super.onResume.
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        if (this.hideNavigationBar) {
            log.info("Hiding navbar");
            // Immersive sticky hides the navigation bar, which comes back only for a moment after
            // a swipe from the edge.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            log.info("Hid navbar");
        }

        engine.getLifecycleChannel().appIsResumed();
        // Applies again the system UI overlay settings that Dart asked for, after the flags above.
        platformPlugin.updateSystemUiOverlays();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistableState) {
        super.onSaveInstanceState(outState, outPersistableState);
    }

    @Override
    protected void onStop() {
        engine.getLifecycleChannel().appIsPaused();
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        // Lets plugins learn that the user is leaving the activity.
        ActivityControlSurface control = engine.getActivityControlSurface();
        if (null != control) {
            control.onUserLeaveHint();
        }
        super.onUserLeaveHint();
    }

    /**
     * Does nothing until a screen is set.
     */
    public void sendScreenView() {
        if (this.screen != null) {
            Rockstar.setAnalyticsScreen(this.screen.screenName);
        }
    }

    /**
     * INDIFFERENT leaves the requested orientation as it is.
     */
    public void setOrientation(Orientation o) {
        switch (o) {
            case LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case INDIFFERENT:
                break;
        }
    }

    /**
     * Swaps screens on the same engine: the old screen is unlinked and its route popped, then the
     * new route is pushed and analytics updated. This needs a current screen, which onCreate sets.
     */
    public void setScreen(FlutterScreen s) {
        this.screen.host = null;
        engine.getNavigationChannel().popRoute();

        this.screen = s;
        this.screen.host = this;
        engine.getNavigationChannel().pushRoute(this.screen.route);
        Rockstar.setAnalyticsScreen(s.screenName);
    }
}

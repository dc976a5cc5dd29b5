package allaza;

import android.content.ContentValues;
import android.net.Uri;

import com.android.billingclient.api.Store;
import com.google.firebase.analytics.FirebaseAnalytics;

import example.game.Device;
import hostgame.HostGame;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import allaza.eventlog.GCEventLog;
import standin.ServiceStandIn;

/**
 * Each test is a new app process on a device, with the services stand-in running and the store
 * listing the full game.
 */
@RunWith(FreshProcess.class)
public abstract class SdkTest {
    protected static final String FULL_GAME = "harborrun.fullgame";

    protected ServiceStandIn services;
    protected final Device device = new Device();
    private final List<GCEventLog.Event> events = new ArrayList<>();

    @Before
    public void startServices() {
        services = ServiceStandIn.start();
        Store.addProduct(FULL_GAME, "€4.99");
    }

    @After
    public void stopServices() {
        services.stop();
    }

    /** Stores a shared preference in the SDK's provider, as an earlier launch would have. */
    protected static void storeShared(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://allaza.sdk.rockstarprovider/preferences"), values);
    }

    /** Launches the test game, which sets the SDK up. */
    protected HostGame startGame() {
        HostGame game = device.launch(HostGame.class);
        Rockstar.events().setDelegate((event, hasMore) -> {
            synchronized (events) {
                events.add(event);
            }
        });
        return game;
    }

    /** Launches the test game with a new account (its policies accepted) signed in. */
    protected RockstarUser startSignedIn(String email) {
        services.addAccount(email, SignIn.PASSWORD);
        services.acceptCurrentPolicies(email);
        startGame();
        return SignIn.direct(device, email);
    }

    /** The events the event log delivered so far, in order. */
    protected List<GCEventLog.Event> delivered() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** The names of the events the event log delivered so far, in order. */
    protected List<String> tracked() {
        List<String> names = new ArrayList<>();
        for (GCEventLog.Event event : delivered()) {
            names.add(event.name);
        }
        return names;
    }

    /** Waits until the event log delivered the named event, and gives it; null if it never came. */
    protected GCEventLog.Event tracked(String name) {
        GCEventLog.Event[] found = new GCEventLog.Event[1];
        device.waitFor(() -> {
            synchronized (events) {
                for (GCEventLog.Event event : events) {
                    if (event.name.equals(name)) {
                        found[0] = event;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /** The SDK.config the SDK ships, as text. */
    protected static String sdkConfig() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("SDK.config")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected static FirebaseAnalytics analytics() {
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
    }
}

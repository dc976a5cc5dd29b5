/*
 * Checks the play gate through Rockstar.checkGate and showGate for a new player, a trial player
 * and an owner, through a login flow, and with malformed tags, disabled gates and developer mode.
 * showGate's answer is caught in gatePassed, which stays null while the gate screen is open.
 * device.top() and device.route() show whether a FlutterScreenHost screen or the game is on top.
 */
package allaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import hostgame.HostGame;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import allaza.sdk.R;
import allaza.ui.FlutterScreenHost;

public class GateTest extends SdkTest {
    private static final String PLAY = "{rockstar:gate.play}";

    /**
     * A one-slot array so the lambda can write the answer; showGate resets it to null before each
     * call.
     */
    private final Boolean[] gatePassed = new Boolean[1];

    private void showGate(String tag) {
        gatePassed[0] = null;
        Rockstar.showGate(tag, passed -> gatePassed[0] = passed);
        // settle runs pending work, so the gate's result or screen is visible when this method
        // returns.
        device.settle();
    }

    /** The play gate passes without a screen: the game stays on top. */
    private void passesAtOnce(HostGame game) {
        showGate(PLAY);
        assertEquals(Boolean.TRUE, gatePassed[0]);
        assertSame(game, device.top());
    }

    @Test
    public void aNewPlayerMeetsTheGateAndItsTrialButtonPassesItThenTrialAndOwnersPassAtOnce() {
        HostGame game = startGame();
        // checkGate only reports and opens nothing; it is false for a player who is neither in
        // trial nor the owner.
        assertFalse(Rockstar.checkGate(PLAY));
        showGate(PLAY);
        assertTrue(device.top() instanceof FlutterScreenHost);
        // The trial button shows the 10:00 trial length.
        assertEquals("TRY GAME FOR 10:00 MIN", device.shown().get("button2"));
        assertNull(gatePassed[0]);

        device.tap("button2", null);
        assertEquals(Boolean.TRUE, gatePassed[0]);
        assertSame(game, device.top());
        assertTrue(GCState.isTrialActive());
        assertTrue(Rockstar.inTrial());

        // in trial: no screen
        assertTrue(Rockstar.checkGate(PLAY));
        passesAtOnce(game);

        // an owner is never in trial, and passes at once
        GCState.setIsGameOwner(true);
        // Ownership alone makes inTrial false while the trial flag is still set; the flag is
        // cleared next to show that the owner passes without it.
        assertFalse(Rockstar.inTrial());
        GCState.setIsTrialActive(false);
        assertTrue(Rockstar.checkGate(PLAY));
        passesAtOnce(game);
    }

    @Test
    public void theGateOpensFromTheLoginCallbackAsTheGameAsksForItThere() {
        HostGame game = startGame();
        // The gate is asked for inside the login callback, so it opens only once the login screens
        // have finished.
        Rockstar.login("{rockstar:socialclub.gameload}", () -> Rockstar.showGate(PLAY, passed -> gatePassed[0] = passed));
        assertTrue(device.waitFor(() -> device.top() instanceof FlutterScreenHost));
        device.tap("button3", null); // play without signing in
        device.tap("next", null); // accept the launch terms
        assertTrue(device.waitFor(() -> "/options".equals(device.route())));
        device.tap("button2", null);
        assertEquals(Boolean.TRUE, gatePassed[0]);
        assertSame(game, device.top());
    }

    @Test
    public void malformedTagsThrowAndOnlyThePlayGateOpens() {
        startGame();
        // In turn, the tags lack the gate name, use the wrong kind, lack the rockstar prefix, and
        // lack the braces.
        String[] malformed = {"{rockstar:gate}", "{rockstar:socialclub.play}", "{studio:gate.play}", "rockstar:gate.play"};
        for (String tag : malformed) {
            assertThrows(tag, RuntimeException.class, () -> Rockstar.checkGate(tag));
            // Both calls must throw before the callback runs; if the callback ran, fail would
            // break the test.
            assertThrows(tag, RuntimeException.class, () -> Rockstar.showGate(tag, passed -> fail("completed for " + tag)));
        }
        // another gate than play throws only when the gate would open
        assertThrows(RuntimeException.class, () -> Rockstar.showGate("{rockstar:gate.level2}", passed -> { }));
        device.settle();
        // After the throw, no SDK screen stays open and the game itself is on top.
        assertSame(HostGame.class, device.top().getClass());

        GCState.setIsGameOwner(true);
        // For an owner, the same level2 tag passes instead of throwing, since no screen would
        // open.
        showGate("{rockstar:gate.level2}");
        assertEquals(Boolean.TRUE, gatePassed[0]);
    }

    @Test
    public void withTheGatesDisabledThePlayerIsTheOwner() throws Exception {
        JSONObject config = new JSONObject(sdkConfig());
        config.getJSONObject("gatesconfig").put("type", 2);
        // override is set before startGame, so the changed config with gates type 2 is what the
        // SDK reads at start.
        GCConfig.override = config.toString();
        HostGame game = startGame();
        assertTrue(GCState.isGameOwner());
        assertFalse(Rockstar.inTrial());
        assertTrue(Rockstar.checkGate(PLAY));
        passesAtOnce(game);
    }

    @Test
    public void inDeveloperModeTheGateOffersToShowPassOrFailIt() {
        // forcedevmode in shared storage switches the SDK into development mode.
        storeShared("forcedevmode", "1");
        HostGame game = startGame();
        assertTrue(Rockstar.isDevelopmentMode());

        showGate(PLAY);
        AlertDialog dialog = (AlertDialog) device.dialog();
        assertNotNull(dialog);
        ListView options = dialog.getListView();
        // The offered items must match the SDK's developer_mode_gate_options array, item for item.
        String[] expected = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.developer_mode_gate_options);
        String[] offered = new String[options.getAdapter().getCount()];
        for (int i = 0; i < offered.length; i++) {
            offered[i] = options.getAdapter().getItem(i).toString();
        }
        assertArrayEquals(expected, offered);

        // Item 0 opens the real gate screen, and closing that screen with dismiss fails the gate.
        choose(dialog, 0);
        assertTrue(device.top() instanceof FlutterScreenHost);
        assertEquals("/options", device.route());
        assertNull(gatePassed[0]);
        device.tap("dismiss", null);
        assertEquals(Boolean.FALSE, gatePassed[0]);
        assertSame(game, device.top());

        showGate(PLAY);
        // Item 1 passes the gate and item 2 fails it, with no screen shown for either.
        choose((AlertDialog) device.dialog(), 1);
        assertEquals(Boolean.TRUE, gatePassed[0]);
        assertSame(game, device.top());

        showGate(PLAY);
        choose((AlertDialog) device.dialog(), 2);
        assertEquals(Boolean.FALSE, gatePassed[0]);
        assertSame(game, device.top());
    }

    /** Taps an item of the dialog's list, then lets the device run. */
    private void choose(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        ListAdapter adapter = list.getAdapter();
        // performItemClick needs the item's view, position and id, which come from the list's own
        // adapter.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        device.settle();
        // Every choice also closes the dialog.
        assertNull(device.dialog());
    }
}

/*
 * Tests the SDK's trial countdown and play-time milestones. tick calls the private
 * Rockstar.timerOneSecond by reflection to add seconds at once, while the SDK's real timer keeps
 * running; that is why the tests poll with waitFor and count ticks. The first test sets a
 * five-second timed gate and follows it to the trial-over gate; the second checks minute counting
 * and milestone tracking.
 */
package allaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import hostgame.HostGame;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.lang.reflect.Method;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

import allaza.sdk.R;
import allaza.ui.FlutterScreenHost;

public class TrialClockTest extends SdkTest {
    /**
     * Short enough that the real timer runs the trial out while the test waits.
     */
    private static final int TRIAL_SECONDS = 5;

    /** Runs ticks of the SDK's one-second timer at once (its own timer ticks only as real seconds pass). */
    private static void tick(int times) throws Exception {
        Method timerOneSecond = Rockstar.class.getDeclaredMethod("timerOneSecond");
        timerOneSecond.setAccessible(true);
        for (int i = 0; i < times; i++) {
            timerOneSecond.invoke(null);
        }
    }

    @Test
    public void trialTimeRunsOnlyInTheGameShowsInTheBannerAndOpensTheTrialOverGateAtZero() throws Exception {
        // a short timed gate, bundled and served alike
        JSONObject config = new JSONObject(sdkConfig());
        // The bundled config (through GCConfig.override) and the served gates config get the same
        // length, so either source gives five seconds.
        config.getJSONObject("gatesconfig").put("timed_gate_seconds", TRIAL_SECONDS);
        GCConfig.override = config.toString();
        services.setGatesConfig("2", 1, TRIAL_SECONDS, 0);
        HostGame game = startGame();
        assertFalse(Rockstar.pauseGameplay());

        Rockstar.showGate("{rockstar:gate.play}", passed -> { });
        assertTrue(device.waitFor(() -> device.top() instanceof FlutterScreenHost));
        // Gameplay is paused while the gate is shown; the trial button returns to the game,
        // unpauses it and reports a state change.
        assertTrue(Rockstar.pauseGameplay());
        int stateChanges = HostGame.stateChanges;
        device.tap("button2", null);
        assertSame(game, device.top());
        assertFalse(Rockstar.pauseGameplay());
        assertTrue(HostGame.stateChanges > stateChanges);

        assertTrue(device.waitFor(() -> GCState.trialSecondsSpent() >= 1));
        int spent = GCState.trialSecondsSpent();
        assertTrue(spent < TRIAL_SECONDS);
        TextView caption = game.findViewById(R.id.caption);
        // With spent = 2 the caption ends "0:03 minutes"; the fixed 0:0 prefix fits only the
        // one-digit remainders of this five-second trial.
        assertEquals("This game is free to play for 0:0" + (TRIAL_SECONDS - spent) + " minutes", caption.getText().toString());

        // At zero the trial-over gate opens by itself, with no trial button, and the banner is
        // removed.
        assertTrue(device.waitFor(() -> device.top() instanceof FlutterScreenHost));
        assertEquals(TRIAL_SECONDS, GCState.trialSecondsSpent());
        assertEquals("Unlock the Full Game to Continue.", device.shown().get("heading"));
        assertEquals("", device.shown().get("button2"));
        assertTrue(Rockstar.pauseGameplay());
        assertNull(game.findViewById(R.id.caption));

        // behind an SDK screen no trial time passes and the gate doesn't open again
        tick(2);
        device.settle();
        assertEquals(TRIAL_SECONDS, GCState.trialSecondsSpent());
        // Only one Dart engine is running, so the gate was not opened a second time.
        assertEquals(1, DartExecutor.running().size());
    }

    @Test
    public void playTimeMilestonesAreTrackedOnceEach() throws Exception {
        startGame();
        // Setting 4 partway through a real minute means the first increment needs an unknown
        // number of ticks, at most 61.
        GCState.setMinutesSpentTotal(4);
        // the ticks the real timer already ran count toward the first minute
        int ticks = 0;
        while (GCState.getMinutesSpentTotal() == 4 && ticks < 61) {
            tick(1);
            ticks++;
        }
        assertEquals(5, GCState.getMinutesSpentTotal());
        // after that, every 60 ticks make a minute; 5 is still the highest milestone at 6
        tick(59);
        assertEquals(5, GCState.getMinutesSpentTotal());
        tick(1);
        assertEquals(6, GCState.getMinutesSpentTotal());

        // From 9, one minute of ticks reaches 10, the next milestone.
        GCState.setMinutesSpentTotal(9);
        tick(60);
        assertEquals(10, GCState.getMinutesSpentTotal());

        // Milestones are reported as text such as "5 mins"; only 5 and 10 are tracked, once each,
        // even after settling.
        assertEquals("5 mins", tracked("Play Time Milestone").args.get("Milestone"));
        assertTrue(device.waitFor(() -> Collections.frequency(tracked(), "Play Time Milestone") == 2));
        device.settle();
        assertEquals(2, Collections.frequency(tracked(), "Play Time Milestone"));
        assertEquals(10, GCState.getMinutesSpentLastMilestone());
    }
}

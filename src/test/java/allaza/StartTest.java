/*
 * Tests what starting the game does: the bundled config is loaded, the production environment
 * (empty id) is chosen, and launches are tracked, with "First Launched" only when no earlier
 * launch was stored.
 */
package allaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hostgame.HostGame;

import java.util.Collections;

import org.junit.Test;

public class StartTest extends SdkTest {
    @Test
    public void setupLoadsTheConfigPicksProductionAndTracksTheLaunch() {
        HostGame game = startGame();
        assertTrue(Rockstar.configured);
        assertEquals("Harbor Run", GCConfig.C.general.name);
        assertEquals("", Rockstar.getEnvironment().id);
        assertEquals("https://mobileapi.studio.example", Rockstar.getEnvironment().allaZaBase);
        assertEquals("Harbor Run", tracked("First Launched").args.get("Game"));
        tracked("Game Launched");
        assertEquals(1, Collections.frequency(tracked(), "Game Launched"));

        // A second setup call must not track another launch.
        Rockstar.setup(game, () -> { }, ticket -> { });
        device.settle();
        assertEquals(1, Collections.frequency(tracked(), "Game Launched"));
    }

    @Test
    public void aLaterLaunchIsNotTheFirst() {
        // Stores the firstlaunch flag as an earlier launch would have.
        storeShared("firstlaunch", "1");
        startGame();
        tracked("Game Launched");
        assertFalse(tracked().contains("First Launched"));
    }
}

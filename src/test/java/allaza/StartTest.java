package allaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import hostgame.HostGame;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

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

        Rockstar.setup(game, () -> { }, ticket -> { });
        device.settle();
        assertEquals(1, Collections.frequency(tracked(), "Game Launched"));
    }

    @Test
    public void aLaterLaunchIsNotTheFirst() {
        ContentValues tracked = new ContentValues();
        tracked.put("key", "firstlaunch");
        tracked.put("value", "1");
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://allaza.sdk.rockstarprovider/preferences"), tracked);
        startGame();
        tracked("Game Launched");
        assertFalse(tracked().contains("First Launched"));
    }
}

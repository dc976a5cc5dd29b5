/*
 * Checks how the SDK's audio state reacts to the volume setters, to audio focus changes, to
 * activity pause and resume, and to SDK screens. Volumes are read through Rockstar, and focus
 * requests through Robolectric's ShadowAudioManager. The volumes read back are the effective ones:
 * whenever the SDK has muted audio, a stored setting reads as 0.
 */
package allaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import androidx.test.platform.app.InstrumentationRegistry;

import hostgame.HostGame;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

public class AudioTest extends SdkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);

    private ShadowAudioManager audioShadow() {
        return shadowOf(audio);
    }

    @Test
    public void theVolumesSetAreStoredReadBackAfterARestartAndHeard() {
        startGame();
        int[] heard = {0};
        Rockstar.setVolumeCallback(() -> heard[0]++);
        Rockstar.setMusicVolume(0.4f);
        Rockstar.setSoundFxVolume(0.7f);
        assertEquals(0.4f, Rockstar.getMusicVolume(), 0f);
        assertEquals(0.7f, Rockstar.getSoundFxVolume(), 0f);
        // The volume callback fires once per setter, giving 2.
        assertEquals(2, heard[0]);

        // the next launch reads the stored volumes (silent until the game's activity is active)
        GCAudioLogic restarted = new GCAudioLogic(audio);
        assertEquals(0f, restarted.getMusicVolume(), 0f);
        restarted.reactivateAudio();
        assertEquals(0.4f, restarted.getMusicVolume(), 0f);
        assertEquals(0.7f, restarted.getSoundFxVolume(), 0f);
    }

    @Test
    public void losingAudioFocusMutesOnlyMusicAndGoingToTheBackgroundGivesFocusUp() {
        HostGame game = startGame();
        int[] heard = {0};
        Rockstar.setVolumeCallback(() -> heard[0]++);
        // startGame has already asked for focus, and this request's own listener is used to feed
        // focus changes back to the SDK.
        AudioFocusRequest focus = audioShadow().getLastAudioFocusRequest().audioFocusRequest;
        assertNotNull(focus);
        AudioManager.OnAudioFocusChangeListener listener = focus.getOnAudioFocusChangeListener();

        // another app takes focus for a while (even one the game could duck under)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Even a loss the game could duck under sets music to 0 instead of lowering it; effects
        // keep their 1.
        assertEquals(0f, Rockstar.getMusicVolume(), 0f);
        assertEquals(1f, Rockstar.getSoundFxVolume(), 0f);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, Rockstar.getMusicVolume(), 0f);
        assertEquals(1f, Rockstar.getSoundFxVolume(), 0f);
        // The loss and the regain each fire the volume callback once.
        assertEquals(2, heard[0]);

        // the player leaves the game: its only activity pauses
        assertNull(audioShadow().getLastAbandonedAudioFocusRequest());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);
        // Pausing abandons the very request made at start, and both volumes read 0 while the game
        // is in the background.
        assertSame(focus, audioShadow().getLastAbandonedAudioFocusRequest());
        assertEquals(0f, Rockstar.getMusicVolume(), 0f);
        assertEquals(0f, Rockstar.getSoundFxVolume(), 0f);

        // and comes back: focus is asked for again
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(game);
        // Resuming builds a new request object instead of reusing the abandoned one.
        assertNotSame(focus, audioShadow().getLastAudioFocusRequest().audioFocusRequest);
        assertEquals(1f, Rockstar.getMusicVolume(), 0f);
    }

    @Test
    public void anSdkScreenMutesMusicAndEffectsUntilItCloses() {
        startGame();
        Rockstar.setMusicVolume(0.5f);
        Rockstar.setSoundFxVolume(0.8f);
        Rockstar.showDialog("notice", new HashMap<>(), answer -> { });
        device.settle();
        // Both volumes read 0 while the notice dialog is shown; dismissing it brings back the
        // values set before, not the defaults.
        assertEquals(0f, Rockstar.getMusicVolume(), 0f);
        assertEquals(0f, Rockstar.getSoundFxVolume(), 0f);

        device.tap("dismiss", null);
        assertEquals(0.5f, Rockstar.getMusicVolume(), 0f);
        assertEquals(0.8f, Rockstar.getSoundFxVolume(), 0f);
    }
}

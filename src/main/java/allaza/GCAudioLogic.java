/*
 * Decides how loud game music and sound effects should be by multiplying the user's saved volumes
 * by on/off factors. The factors are whether the overlay UI is showing, whether another app holds
 * audio focus and whether audio is deactivated. Audio focus is requested at construction, on
 * reactivation and when music volume is raised, and abandoned on deactivation. The focus listener
 * flips the other-audio flag. Every state change calls refreshVolume, which fires the registered
 * state callback so the getters can be read again.
 */
package allaza;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

import allaza.utilities.Log;

public class GCAudioLogic {

    /**
     * Read once, by the constructor, as the starting other-audio state; changing it later does not
     * affect an existing instance.
     */
    public static boolean otherAudioPlayingAtLaunch=false;

    private Log log = new Log("GCAudioLogic", false, true, true);
    private AudioManager audioManager;
    private boolean isGameClubUIVisible = false;
    private boolean isOtherAudioPlaying = false;
    /**
     * Starts true, so both volume getters return 0 until reactivateAudio is first called.
     */
    private boolean isDeactivated = true;
    private float gameMusicVolume = 1.0f;
    private float gameSoundFxVolume = 1.0f;
    private Rockstar.StateCallback stateCallback = null;
    private AudioFocusRequest audioFocusRequest;

    public GCAudioLogic(AudioManager audioManager) {
        this.isOtherAudioPlaying = otherAudioPlayingAtLaunch;
        this.gameMusicVolume = GCState.getGameMusicVolume();
        this.gameSoundFxVolume = GCState.getGameSoundFxVolume();
        this.audioManager = audioManager;
        // Focus is requested at construction only when the saved music volume is above zero and
        // nothing else was playing at launch.
        if (gameMusicVolume > 0f && !isOtherAudioPlaying) {
            requestAudioFocus();
        }
    }

    private void abandonAudioFocus() {
        if(audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
            // Clearing the reference makes the next requestAudioFocus build a fresh request.
            audioFocusRequest = null;
        }
    }

    private void refreshVolume() {
        if (stateCallback != null) {
            stateCallback.onStateChanged();
        }
    }

    /**
     * The request is built once and reused until abandonAudioFocus clears it. Because delayed gain
     * is accepted, the call can return AUDIOFOCUS_REQUEST_DELAYED, which counts as false here; the
     * later grant then arrives through audioFocusListener.
     */
    private boolean requestAudioFocus() {
        if(audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAcceptsDelayedFocusGain(true).setOnAudioFocusChangeListener(audioFocusListener).build();
        }
        return audioManager.requestAudioFocus(audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void beginGameClubUI() {
        isGameClubUIVisible = true;
        refreshVolume();
    }

    public void deactivateAudio() {
        if (!isDeactivated) {
            isDeactivated = true;
            abandonAudioFocus();
            refreshVolume();
        }
    }

    public void endGameClubUI() {
        isGameClubUIVisible = false;
        refreshVolume();
    }

    public float getMusicVolume() {
        // Each flag multiplies by 0 or 1, so any one blocker silences music: volume 0.8 with the
        // UI visible gives 0, and with no blocker gives 0.8.
        float volume = gameMusicVolume * (isGameClubUIVisible ? 0 : 1) * (isOtherAudioPlaying ? 0 : 1) * (isDeactivated ? 0 : 1);
        if (volume == 0f) {
            log.info("gameMusicVolume is " + volume + ", music="+gameMusicVolume + " isGameClubUIVisible="+isGameClubUIVisible+" isOtherAudioPlaying:"+isOtherAudioPlaying+" decativated="+isDeactivated);
        }
        return volume;
    }

    public float getSoundFxVolume() {
        // Unlike music, effects ignore other apps' audio; only the UI overlay and deactivation
        // mute them.
        return gameSoundFxVolume * (isGameClubUIVisible ? 0 : 1) * (isDeactivated ? 0 : 1);
    }

    public void reactivateAudio() {
        log.debug("Reactivating audio (isDeactivated=" +isDeactivated+", isOtherAudioPlaying="+isOtherAudioPlaying+", isMusicActive="+audioManager.isMusicActive());
        if (isDeactivated) {
            isDeactivated = false;

            // isMusicActive is true when any music stream is playing on the device, so focus is
            // not requested while something already plays.
            if (gameMusicVolume > 0f && !audioManager.isMusicActive()) {
                log.debug("Requesting audio focus");
                requestAudioFocus();
            } else {
                log.debug("Volume is zero, Not requesting audio focus");
            }
            refreshVolume();
        }
    }

    public void setMusicVolume(float volume) {
        gameMusicVolume = volume;
        GCState.setGameMusicVolume(volume);

        // A granted focus request on a non-zero volume means no other audio is playing
        if (volume > 0f && requestAudioFocus()) {
            log.debug("Changing isOtherAudioPlaying from "+isOtherAudioPlaying+" -> false due to user input ("+volume+")");
            isOtherAudioPlaying = false;
        }

        refreshVolume();
    }

    public void setSoundFxVolume(float volume) {
        gameSoundFxVolume = volume;
        GCState.setGameSoundFxVolume(volume);
        refreshVolume();
    }

    public void setStateCallback(Rockstar.StateCallback callback) {
        stateCallback = callback;
    }

    /**
     * Field initializers run before the constructor body, so this listener exists when the
     * constructor requests focus. Every loss type, transient or permanent, marks other audio as
     * playing; any other change, such as a gain, clears the flag.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = (int focusChange) -> {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            log.info("Changing isOtherAudioPlaying from "+isOtherAudioPlaying+" -> true due to "+focusChange);
            isOtherAudioPlaying = true;
            refreshVolume();
        } else {
            log.info("Changing isOtherAudioPlaying from "+isOtherAudioPlaying+" -> false due to "+focusChange);
            isOtherAudioPlaying = false;
            refreshVolume();
        }
    };
}

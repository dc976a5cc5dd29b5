package example.game;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import allaza.Rockstar;

/**
 * Stands for the game that hosts the SDK. At launch it sets the SDK up, offers sign-in, then asks
 * the purchase gate, as a game does.
 */
public class GameActivity extends Activity {
    /** What the game heard from the SDK, in order. */
    public static final List<String> heard = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("Game");
        setContentView(view);

        Rockstar.setup(this,
                () -> heard.add("state changed: pauseGameplay=" + Rockstar.pauseGameplay()
                        + " music=" + Rockstar.getMusicVolume() + " effects=" + Rockstar.getSoundFxVolume()),
                ticket -> heard.add("game ticket: \"" + ticket + "\""));
        Rockstar.login("{rockstar:socialclub.gameload}", () -> {
            heard.add("login done: user \"" + Rockstar.rockstarUserID() + "\"");
            Rockstar.showGate("{rockstar:gate.play}", passed -> heard.add("gate passed: " + passed));
        });
    }
}

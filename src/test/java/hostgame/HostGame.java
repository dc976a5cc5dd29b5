package hostgame;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import allaza.Rockstar;

/**
 * A game for the tests: it sets the SDK up when it is created and keeps what the SDK tells it.
 */
public class HostGame extends Activity {
    public static final List<String> tickets = new ArrayList<>();
    public static int stateChanges;

    /** The game ticket the SDK told last. */
    public static String lastTicket() {
        return tickets.get(tickets.size() - 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rockstar.setup(this, () -> stateChanges++, tickets::add);
    }
}

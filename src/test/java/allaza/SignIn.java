package allaza;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import example.game.Device;
import hostgame.HostGame;

import java.util.HashMap;
import java.util.Map;

import allaza.ui.BrowserScreen;

/** The person signing in, shared by the tests that need a signed-in user. */
final class SignIn {
    static final String PASSWORD = "tide-2024";

    private SignIn() {
    }

    /** Waits for the browser screen on top and sends its form with the email and password. */
    static boolean onPage(Device device, String email, String password) {
        assertTrue(device.waitFor(() -> device.top() instanceof BrowserScreen));
        Map<String, String> fields = new HashMap<>();
        fields.put("email", email);
        fields.put("password", password);
        return device.submit(fields);
    }

    /** Signs the account (its policies accepted) in through the direct sign-in screen. */
    static RockstarUser direct(Device device, String email) {
        int[] loggedIn = {0};
        Rockstar.login("{rockstar:socialclub.signin}", () -> loggedIn[0]++);
        assertTrue(onPage(device, email, PASSWORD));
        assertTrue(device.waitFor(() -> loggedIn[0] == 1 && device.top() instanceof HostGame));
        assertNotNull(GCState.user());
        return GCState.user();
    }
}

/*
 * Drives the sign-in flows end to end. Accounts and accepted policy versions are set on the
 * running services, login is called with a flow name, the browser form is submitted through the
 * SignIn helpers, and the test waits for the callback and for the host game back on top. Results
 * are read from GCState, the SDK's user id and HostGame's record of title tickets. The flows
 * covered are direct sign-in, a wrong password, the terms page for unaccepted policies, the
 * gameload options screen with its skip path and launch terms, and the startUserAuthentication
 * result callback.
 */
package allaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import hostgame.HostGame;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import allaza.sdk.R;
import allaza.ui.BrowserScreen;
import allaza.ui.FlutterScreenHost;

public class SignInTest extends SdkTest {
    private static final String EMAIL = "mara@harbor.example";

    @Test
    public void theDirectSignInStoresTheUserTellsTheTitleTicketAndCloses() {
        // addAccount returns the account's id, which the SDK must report as the user id after
        // sign-in.
        String id = services.addAccount(EMAIL, SignIn.PASSWORD);
        services.acceptCurrentPolicies(EMAIL);
        startGame();
        // A one-element array lets the callback lambda count its calls.
        int[] loggedIn = {0};
        Rockstar.login("{rockstar:socialclub.signin}", () -> loggedIn[0]++);
        assertTrue(SignIn.onPage(device, EMAIL, SignIn.PASSWORD));

        // accepted policies: no terms page, straight back to the game
        assertTrue(device.waitFor(() -> loggedIn[0] == 1));
        // Settling after the callback lets the screen finish closing before the top activity is
        // checked.
        device.settle();
        assertTrue(device.top() instanceof HostGame);
        assertEquals(1, loggedIn[0]);
        assertEquals(EMAIL, GCState.user().email);
        assertEquals(id, Rockstar.rockstarUserID());
        // The ticket handed to the game starts with TT- and must equal the stored game ticket. The
        // frequency check shows it was handed over exactly once.
        String ticket = HostGame.lastTicket();
        assertTrue(ticket, ticket.startsWith("TT-"));
        assertEquals(ticket, GCState.userGameTicket().gameTicket);
        assertEquals(1, Collections.frequency(HostGame.tickets, ticket));

        // the log holds neither the access token nor its payload's fingerprint
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Every log message is checked against both the user's access token and the
            // fingerprint.
            assertFalse(item.msg, item.msg.contains(GCState.user().scAuthAccessToken) || item.msg.contains(GCState.user().fingerprint));
        }
    }

    @Test
    public void aWrongPasswordEndsTheDirectFlowWithoutAUser() {
        services.addAccount(EMAIL, SignIn.PASSWORD);
        services.acceptCurrentPolicies(EMAIL);
        startGame();
        int[] loggedIn = {0};
        Rockstar.login("{rockstar:socialclub.signin}", () -> loggedIn[0]++);
        // With a wrong password the submit reports failure and the browser screen stays open.
        assertFalse(SignIn.onPage(device, EMAIL, "wrong"));
        assertTrue(device.top() instanceof BrowserScreen);

        // after a second page, back goes back to the form and the screen stays
        shadowOf(device.webView()).pushEntryToHistory(device.page());
        shadowOf(device.webView()).pushEntryToHistory(device.page() + "#help");
        device.top().onBackPressed();
        device.settle();
        assertTrue(device.top() instanceof BrowserScreen);
        assertEquals(0, loggedIn[0]);

        // Closing the screen ends the flow: the callback still runs once, but no user is stored
        // and the user id is the empty string.
        device.top().findViewById(R.id.buttonClose).performClick();
        assertTrue(device.waitFor(() -> device.top() instanceof HostGame));
        assertEquals(1, loggedIn[0]);
        assertNull(GCState.user());
        assertEquals("", Rockstar.rockstarUserID());
    }

    @Test
    public void policiesNotYetAcceptedGoThroughTheTermsPage() {
        // The current versions are eula 5, tos 6 and pp 7. A new account has accepted none of
        // them, so the terms page must appear.
        services.setPolicyVersions(5, 6, 7);
        startGame();
        int[] loggedIn = {0};

        // a new account: the terms page comes before the user is stored; declining ends the flow
        Rockstar.login("{rockstar:socialclub.signup}", () -> loggedIn[0]++);
        assertTrue(SignIn.onPage(device, EMAIL, SignIn.PASSWORD));
        // The terms page is told apart from the sign-in form by "/mobile?" in its URL.
        assertTrue(device.waitFor(() -> device.top() instanceof BrowserScreen && device.page().contains("/mobile?")));
        assertNull(GCState.user());
        assertTrue(device.submit(Collections.singletonMap("decision", "decline")));
        assertTrue(device.waitFor(() -> loggedIn[0] == 1 && device.top() instanceof HostGame));
        assertNull(GCState.user());
        // Declining records nothing, so the accepted eula version stays 0.
        assertEquals(0, (int) services.acceptedVersions(EMAIL).get("eula"));

        // signing in again, accepting stores the user and the accepted versions
        Rockstar.login("{rockstar:socialclub.signin}", () -> loggedIn[0]++);
        assertTrue(SignIn.onPage(device, EMAIL, SignIn.PASSWORD));
        assertTrue(device.waitFor(() -> device.top() instanceof BrowserScreen && device.page().contains("/mobile?")));
        assertNull(GCState.user());
        assertTrue(device.submit(Collections.singletonMap("decision", "accept")));
        assertTrue(device.waitFor(() -> loggedIn[0] == 2 && device.top() instanceof HostGame));
        assertEquals(EMAIL, GCState.user().email);
        // assertEquals on maps ignores order, so this needs exactly these three keys with these
        // versions.
        Map<String, Integer> accepted = new LinkedHashMap<>();
        accepted.put("eula", 5);
        accepted.put("tos", 6);
        accepted.put("pp", 7);
        assertEquals(accepted, services.acceptedVersions(EMAIL));
        assertTrue(HostGame.lastTicket().startsWith("TT-"));
    }

    @Test
    public void gameloadWithoutAUserOffersTheOptionsAndSkipAsksForTheLaunchTermsOnce() {
        startGame();
        int[] loggedIn = {0};
        Rockstar.login("{rockstar:socialclub.gameload}", () -> loggedIn[0]++);
        // With no stored user, gameload shows the options screen instead of the browser.
        assertTrue(device.waitFor(() -> device.top() instanceof FlutterScreenHost));
        assertEquals("/options", device.route());
        Map<String, Object> shown = device.shown();
        assertEquals("Sign in", shown.get("button1"));
        assertEquals("Sign up", shown.get("button2"));
        assertEquals("Skip Sign in", shown.get("button3"));

        // button3 is Skip Sign in. It leads to the legal screen, and the callback waits until next
        // is tapped.
        device.tap("button3", null);
        assertEquals("/legal", device.route());
        assertEquals(0, loggedIn[0]);
        device.tap("next", null);
        assertEquals(1, loggedIn[0]);
        assertTrue(GCState.getAcceptedLaunchTerms());
        assertTrue(device.top() instanceof HostGame);

        // the terms were accepted in this process: skip calls back at once
        Rockstar.login("{rockstar:socialclub.gameload}", () -> loggedIn[0]++);
        assertTrue(device.waitFor(() -> device.top() instanceof FlutterScreenHost));
        device.tap("button3", null);
        // The second skip calls back at once, with no legal screen, because the launch terms were
        // accepted earlier in this process.
        assertEquals(2, loggedIn[0]);
        assertTrue(device.top() instanceof HostGame);

        // An unsupported flow name throws, and the callback count stays at 2.
        assertThrows(RuntimeException.class, () -> Rockstar.login("{rockstar:socialclub.signout}", () -> loggedIn[0]++));
        assertEquals(2, loggedIn[0]);
    }

    @Test
    public void startUserAuthenticationReportsWhoSignedInOnTheOptionsScreen() {
        String id = services.addAccount(EMAIL, SignIn.PASSWORD);
        services.acceptCurrentPolicies(EMAIL);
        startGame();
        // Holds the success flag and the user from the callback; a null result[0] means no
        // callback yet.
        Object[] result = new Object[2];
        Rockstar.startUserAuthentication((success, user) -> {
            result[0] = success;
            result[1] = user;
        });
        assertTrue(device.waitFor(() -> device.top() instanceof FlutterScreenHost));
        // button1 is Sign in, which opens the browser form.
        device.tap("button1", null);
        assertTrue(SignIn.onPage(device, EMAIL, SignIn.PASSWORD));
        assertTrue(device.waitFor(() -> result[0] != null && device.top() instanceof HostGame));
        assertEquals(true, result[0]);
        assertEquals(id, ((RockstarUser) result[1]).rockstarId);
        assertEquals(id, Rockstar.rockstarUserID());

        // signed in, gameload calls back at once without a screen
        int[] loggedIn = {0};
        Rockstar.login("{rockstar:socialclub.gameload}", () -> loggedIn[0]++);
        // Checked right after login returns, so the callback must run synchronously when a user is
        // already signed in.
        assertEquals(1, loggedIn[0]);
        device.settle();
        assertTrue(device.top() instanceof HostGame);

        // the current user is dropped first; closing the screen without a sign-in reports none
        result[0] = null;
        Rockstar.startUserAuthentication((success, user) -> {
            result[0] = success;
            result[1] = user;
        });
        // startUserAuthentication clears the current user before any screen is shown.
        assertNull(GCState.user());
        assertTrue(device.waitFor(() -> device.top() instanceof FlutterScreenHost));
        // Skipping, then going through the legal screen, reports failure with no user.
        device.tap("button3", null);
        device.tap("next", null);
        assertTrue(device.waitFor(() -> result[0] != null && device.top() instanceof HostGame));
        assertEquals(false, result[0]);
        assertNull(result[1]);
    }
}

/*
 * Checks how the title ticket handed to the host game follows the signed-in user. It is renewed on
 * a token check or a timed session refresh, told to HostGame once per ticket, and cleared to an
 * empty string on sign-out. startSignedIn starts the game with a signed-in user. HostGame.tickets
 * records every ticket told, and lastTicket gives the newest.
 */
package allaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import hostgame.HostGame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class GameTicketTest extends SdkTest {
    private static final String EMAIL = "jon@harbor.example";
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void eachNewTitleTicketIsToldOnceAndAFailedExchangeSignsOut() {
        startSignedIn(EMAIL);
        String first = HostGame.lastTicket();
        assertTrue(first, first.startsWith("TT-"));

        Boolean[] valid = new Boolean[1];
        Rockstar.checkAuthTokenValidity(ok -> valid[0] = ok);
        assertTrue(device.waitFor(() -> valid[0] != null));
        // A valid token check also renews the title ticket, so the stored ticket differs from the
        // one told at sign-in.
        assertTrue(valid[0]);
        String second = GCState.userGameTicket().gameTicket;
        assertNotEquals(first, second);
        assertTrue(second.startsWith("TT-"));
        assertTrue(device.waitFor(() -> HostGame.lastTicket().equals(second)));
        device.settle();
        // Asking again after the new ticket has been told must not repeat it, so each ticket
        // appears exactly once in HostGame.tickets.
        Rockstar.checkPlayerTicketChange();
        assertEquals(1, Collections.frequency(HostGame.tickets, first));
        assertEquals(1, Collections.frequency(HostGame.tickets, second));

        // a waiter that asks again from another thread gets a new refresh
        List<RockstarUser> answered = Collections.synchronizedList(new ArrayList<>());
        // The outer callback starts a second refresh from a new thread and joins it, so it blocks
        // until that refresh answers. The two answers counted are from that inner refresh and from
        // the call below.
        SocialClubAPI.refreshUser(user -> {
            Thread again = new Thread(() -> SocialClubAPI.refreshUser(answered::add));
            again.start();
            try {
                again.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        SocialClubAPI.refreshUser(answered::add);
        assertTrue(device.waitFor(() -> answered.size() == 2));
        assertFalse(answered.contains(null));

        // the session is renewed (a new services ticket), then revoked before the title ticket is
        // exchanged for it: the exchange fails and signs the user out
        SocialClubAPI.refreshUser(user -> services.revokeSessions(EMAIL));
        // The user is cleared after the revocation, and settle lets the empty ticket reach the
        // host.
        assertTrue(device.waitFor(() -> GCState.user() == null));
        device.settle();
        assertEquals("", HostGame.lastTicket());
        assertNull(GCState.userGameTicket());
        assertEquals("", Rockstar.rockstarUserID());
    }

    @Test
    public void aSessionOlderThanTwoDaysIsRefreshedByTheTimer() {
        RockstarUser user = startSignedIn(EMAIL);
        String ticket = HostGame.lastTicket();
        Date threeDaysAgo = new Date(new Date().getTime() - 3 * DAY);
        // The user is rebuilt field by field, with only the third argument moved three days back;
        // that argument is the time scAuthTokenRefreshed reads, and three days is past the two-day
        // limit.
        GCState.setUser(new RockstarUser(user.scAuthToken, user.scAuthTokenExpires, threeDaysAgo,
                user.scServicesTicket, user.scServicesTicketExpires, user.scServicesTicketRefreshed,
                user.mobileToken, user.mobileTokenRefreshed, user.email, user.rockstarId,
                user.rememberedMachineToken, user.fingerprint, user.acceptedAllPolicies,
                user.acceptedAllPoliciesRefreshed, user.subscriptionState, user.subscriptionStateRefreshed,
                user.scAuthAccessToken));

        assertTrue(device.waitFor(() -> GCState.user() != null && !GCState.user().scAuthToken.equals(user.scAuthToken)));
        RockstarUser refreshed = GCState.user();
        assertTrue(new Date().getTime() - refreshed.scAuthTokenRefreshed.getTime() < 60_000);
        assertNotEquals(user.scServicesTicket, refreshed.scServicesTicket);
        // The refresh renews the token and the services ticket but keeps the same account.
        assertEquals(user.rockstarId, refreshed.rockstarId);

        // the new services ticket brings a new title ticket, told once
        assertTrue(device.waitFor(() -> !HostGame.lastTicket().equals(ticket)));
        String renewed = HostGame.lastTicket();
        assertTrue(renewed, renewed.startsWith("TT-"));
        assertEquals(refreshed.scServicesTicket, GCState.userGameTicket().basedOnServicesTicket);
        device.settle();
        // After settling, no further ticket follows the renewed one.
        assertEquals(renewed, HostGame.lastTicket());
        assertEquals(1, Collections.frequency(HostGame.tickets, renewed));
    }

    @Test
    public void logoutAsksAndOnlyLogoutClearsTheUser() {
        startSignedIn(EMAIL);
        String ticket = HostGame.lastTicket();
        Object[] answer = new Object[2];
        // Records the ticket the host holds at the moment logout answers, which shows the order of
        // the two.
        Rockstar.TCallback<Boolean> callback = loggedOut -> {
            answer[0] = loggedOut;
            answer[1] = HostGame.lastTicket();
        };

        Rockstar.logout(callback);
        ((AlertDialog) device.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        device.settle();
        assertEquals(false, answer[0]);
        assertNotNull(GCState.user());
        assertEquals(ticket, HostGame.lastTicket());

        Rockstar.logout(callback);
        ((AlertDialog) device.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        assertEquals(true, answer[0]);
        // By the time logout answers true, the host has already been told the empty ticket.
        assertEquals("", answer[1]);
        assertNull(GCState.user());
    }
}

/*
 * Tests account deletion through the test base's device and services. A confirmed request clears
 * the user and shows a completed notice, whose done button runs the callback. With nobody signed
 * in, the callback runs at once. A second request for an account that already has one shows an
 * error dialog and leaves the notice unchanged. An expired mobile token is renewed and the request
 * is sent once more.
 */
package allaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import hostgame.HostGame;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import allaza.ui.FlutterScreenHost;

public class AccountTest extends SdkTest {
    private static final String EMAIL = "ines@harbor.example";
    private static final String DELETE = "POST /api/requestaccountdeletion";

    @Test
    public void deletionIsRequestedTheUserClearedAndAPendingRequestIsRefused() {
        startSignedIn(EMAIL);
        // Counts how often the deletion callback runs; an array so the lambdas can change it.
        int[] done = {0};

        Rockstar.startAccountDeletion(() -> done[0]++);
        assertTrue(device.waitFor(() -> device.top() instanceof FlutterScreenHost));
        assertEquals("/notice", device.route());
        device.tap("delete", null);
        // button1action turning to "done" marks the notice's completed state.
        assertTrue(device.waitFor(() -> "done".equals(device.shown().get("button1action"))));
        assertEquals("Account Deletion Requested", device.shown().get("heading"));
        assertEquals(Collections.singletonList(EMAIL), services.deletionRequests());
        assertNull(GCState.user());
        // The callback has not run yet while the confirmation is shown; tapping done runs it.
        assertEquals(0, done[0]);
        device.tap("done", null);
        assertEquals(1, done[0]);
        assertTrue(device.top() instanceof HostGame);

        // nobody signed in: nothing to delete
        Rockstar.startAccountDeletion(() -> done[0]++);
        // With no user, the callback runs synchronously, so the count is already 2 without
        // waiting.
        assertEquals(2, done[0]);

        // signed in again, the account already has a pending request
        SignIn.direct(device, EMAIL);
        Rockstar.startAccountDeletion(() -> done[0]++);
        assertTrue(device.waitFor(() -> device.top() instanceof FlutterScreenHost));
        Map<String, Object> first = device.shown();
        device.tap("delete", null);
        // The services refuse a second request for the same account, and an error dialog appears.
        assertTrue(device.waitFor(() -> device.dialog() != null));
        AlertDialog error = (AlertDialog) device.dialog();
        assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString().contains("(D0001)"));
        // Dismissing the error returns to the notice exactly as it was before the tap.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        assertEquals(first, device.shown());
        assertEquals("delete", device.shown().get("button1action"));
        assertNotNull(GCState.user());
        // Still one recorded request, and the callback did not run again.
        assertEquals(1, services.deletionRequests().size());
        assertEquals(2, done[0]);
    }

    @Test
    public void aStaleMobileTokenIsRenewedAndTheRequestSentOnceMore() {
        startSignedIn(EMAIL);

        // a first request with the user gets the device its mobile token
        GCState.Config conf = GCState.conf();
        // Holds either the response or the error, whichever arrives first; the wait below watches
        // for non-null.
        Object[] checked = new Object[1];
        AllaZaAPI.configCheck(conf.experiments.version, conf.gates.version, conf.gameChallenges.version,
                conf.scorelists.version, conf.events.version, ok -> checked[0] = ok, e -> checked[0] = e);
        assertTrue(device.waitFor(() -> checked[0] != null));
        assertTrue(checked[0] instanceof AllaZaAPI.checkConfigResponse);
        assertFalse(GCState.user().mobileToken.isEmpty());

        // Every mobile token becomes stale on the services side, so the deletion request's first
        // try is refused.
        services.expireMobileTokens();
        Rockstar.startAccountDeletion(() -> { });
        assertTrue(device.waitFor(() -> device.top() instanceof FlutterScreenHost));
        device.tap("delete", null);
        assertTrue(device.waitFor(() -> "done".equals(device.shown().get("button1action"))));
        assertEquals(Collections.singletonList(EMAIL), services.deletionRequests());

        // M0001, a user refresh (new services ticket), then the request once more
        List<String> requests = services.requests();
        int firstTry = requests.indexOf(DELETE);
        int retry = requests.lastIndexOf(DELETE);
        // Exactly two deletion posts means one retry.
        assertEquals(2, Collections.frequency(requests, DELETE));
        // A ticket creation call between the two tries shows the user was refreshed before the
        // retry.
        assertTrue(requests.subList(firstTry, retry).stream().anyMatch(r -> r.endsWith("/auth.asmx/CreateTicketScAuthToken2")));
        assertNull(GCState.user());
        // The retry succeeded, so no error dialog is shown.
        assertNull(device.dialog());
    }
}

/*
 * Checks buying the full game from the gate screen with the fake billing Store. It covers a
 * cancelled purchase, a paid one, a price that fails to load, and a purchase made outside the app.
 * Ownership is read from GCState, the gate's answer from gatePassed, and the screen shown from
 * device.route() and device.shown().
 */
package allaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.Store;

import hostgame.HostGame;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import allaza.ui.FlutterScreenHost;

public class PurchaseTest extends SdkTest {
    /**
     * Stays null while the gate is open, so a null after a tap means the gate is still waiting.
     */
    private final Boolean[] gatePassed = new Boolean[1];

    /** Opens the gate as the game does, and waits until it shows. */
    private void openGate() {
        Rockstar.showGate("{rockstar:gate.play}", passed -> gatePassed[0] = passed);
        assertTrue(device.waitFor(() -> device.top() instanceof FlutterScreenHost));
        assertEquals("/options", device.route());
    }

    @Test
    public void buyingAtTheGateMakesTheOwnerAndPassesTheGateAfterTheThanks() {
        HostGame game = startGame();
        openGate();
        assertTrue(device.waitFor(() -> "BUY FULL GAME €4.99".equals(device.shown().get("button1"))));

        // the player leaves the store's purchase screen without paying
        device.tap("button1", null);
        assertTrue(device.top() instanceof FlutterScreenHost);
        assertEquals("/options", device.route());
        // A cancelled purchase ends the button's loading state and shows no error dialog.
        assertEquals(false, device.shown().get("buttonsloading"));
        assertNull(device.dialog());
        assertFalse(GCState.isGameOwner());
        assertNull(gatePassed[0]);

        // payForNextPurchase makes the following tap complete its payment.
        Store.payForNextPurchase();
        device.tap("button1", null);
        assertTrue(device.waitFor(() -> "/notice".equals(device.route())));
        assertTrue(GCState.isGameOwner());
        assertEquals("Thank you for your purchase", device.shown().get("heading"));
        // The gate answers only once the thank-you notice is dismissed.
        assertNull(gatePassed[0]);

        device.tap("dismiss", null);
        assertEquals(Boolean.TRUE, gatePassed[0]);
        assertSame(game, device.top());
        assertFalse(Rockstar.inTrial());
    }

    @Test
    public void aPriceThatFailsToLoadOffersARetryThatShowsThePrice() throws Exception {
        // the game's product is one the store doesn't list yet
        JSONObject config = new JSONObject(sdkConfig());
        config.getJSONObject("googleplay").getJSONArray("products").getJSONObject(0).put("product_id", "harborrun.fullgame.v2");
        GCConfig.override = config.toString();
        startGame();
        openGate();
        assertTrue(device.waitFor(() -> "UNABLE TO LOAD PRICE".equals(device.shown().get("button1"))));
        Map<String, Object> shown = device.shown();
        assertEquals("tap to try again", shown.get("button1subtitle"));
        assertEquals("error", shown.get("button1style"));

        Store.addProduct("harborrun.fullgame.v2", "€5.99");
        // Once the product is listed, tapping the error button retries the price lookup instead of
        // buying, so the player is still not the owner.
        device.tap("button1", null);
        assertTrue(device.waitFor(() -> "BUY FULL GAME €5.99".equals(device.shown().get("button1"))));
        assertEquals("awesome", device.shown().get("button1style"));
        assertEquals("", device.shown().get("button1subtitle"));
        assertFalse(GCState.isGameOwner());
    }

    @Test
    public void aPurchaseMadeOutsideTheGameIsFoundWhenAnActivityResumes() {
        HostGame game = startGame();
        Store.purchaseOutsideApp(FULL_GAME);
        device.settle();
        // The outside purchase is not found on its own; it is found only once an activity resumes.
        assertFalse(GCState.isGameOwner());

        // the gate opens, as the player isn't known as the owner yet; its screen resuming finds
        // the purchase, so closing the gate passes it
        openGate();
        assertTrue(device.waitFor(GCState::isGameOwner));
        device.tap("dismiss", null);
        assertEquals(Boolean.TRUE, gatePassed[0]);
        assertSame(game, device.top());
    }
}

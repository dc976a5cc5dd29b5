/*
 * Presents the purchase gate for a timed trial: an options screen whose buy button comes from the
 * product base class and whose second button starts or resumes the trial while trial seconds
 * remain. Remaining time is the configured gate length minus the seconds already spent, clamped at
 * zero. It picks both the button2 label and the screen title. Dismissing, choosing the trial and
 * closing the purchase-complete notice each run the completion callback. With the default texts,
 * the subheading is rewritten to include the price once the full game product is known.
 */
package allaza.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.android.billingclient.api.ProductDetails;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import allaza.GCConfig;
import allaza.GCState;
import allaza.Lang;
import allaza.Rockstar;

public class FlutterGateScreen extends FlutterOptionsWithProductBaseScreen {
    private Rockstar.Callback completed;
    /**
     * Only the default-text constructor sets this, after the superclass constructor has returned.
     * The custom-text constructor leaves it false, so its subheading is never replaced.
     */
    private boolean setSubheaderWithPriceOnProductLoad = false;

    static private HashMap<String, Object> getArgs(String header, String subheader, boolean back) {
        // Example: a 600-second gate with 650 seconds spent gives max(0, -50) = 0, so button2 is
        // emptied. With 0 spent it shows the TRY label; with 120 spent it shows the CONTINUE label
        // for 480 seconds.
        int secondsLeft = Math.max(0, GCState.conf().gates.config.timedGateSeconds - GCState.trialSecondsSpent());

        HashMap<String, Object> state = new HashMap<>();
        state.put("dismissable", back);
        state.put("heading", header);
        state.put("subheading", subheader);
        state.put("logo", Rockstar.GfxLogo());
        state.put("background", Rockstar.GfxBackground());
        if (secondsLeft > 0) {
            String string = Lang.get("UNLOCK_CONTINUE_GAME_FOR", "CONTINUE GAME FOR [minutes] MIN", "[minutes]", TrialBanner.durationString(secondsLeft));
            if (GCState.trialSecondsSpent() == 0)
                string = Lang.get("UNLOCK_TRY_GAME_FOR", "TRY GAME FOR [minutes] MIN", "[minutes]", TrialBanner.durationString(secondsLeft));
            state.put("button2", string);
        } else { // no trial time left, hide this button
            state.put("button2", "");
        }
        return state;
    }

    static private String getDefaultButton() {
        return "button1";
    }

    static private String getDefaultButtonStyle() {
        return "awesome";
    }

    static private String getDefaultHeader() {
        return Lang.get("UNLOCK_HEADER_DEFAULT", "Buy [game] to unlock the full version of the game.", "[game]", GCConfig.C.general.name);
    }

    static private String getDefaultSubheader() {
        return Lang.get("UNLOCK_SUBHEADER_DEFAULT", "This game is free to play for the first [minutes] minutes.", "[minutes]", totalTrialTimeInMinutes());
    }

    static private String getScreenName() {
        // Uses the same clamped calculation as getArgs. The title is chosen once, when the screen
        // is built.
        int secondsLeft = Math.max(0, GCState.conf().gates.config.timedGateSeconds - GCState.trialSecondsSpent());
        if (secondsLeft == 0)
            return "Purchase Gate - Time is up";
        return "Purchase Gate - Continue";
    }

    public static String totalTrialTimeInMinutes() {
        String totalTrialTime = TrialBanner.durationString(GCState.conf().gates.config.timedGateSeconds);
        // Strips a zero seconds part for the minutes wording: if the duration string were "5:00"
        // the result is "5". replace removes every ":00" occurrence, not only the trailing one.
        if (totalTrialTime.endsWith(":00"))
            totalTrialTime = totalTrialTime.replace(":00", "");
        return totalTrialTime;
    }

    public FlutterGateScreen(boolean back, Rockstar.Callback completed) {
        super(getDefaultButton(), getDefaultButtonStyle(), getArgs(getDefaultHeader(), getDefaultSubheader(), back), getScreenName());
        ProductDetails fullGameProduct = Rockstar.getSubscriptions().getFullGameProduct();
        this.completed = completed;

        // Set before the cached-product check, so the immediate loadingGotProduct call below also
        // writes the priced subheading.
        setSubheaderWithPriceOnProductLoad = true;

        // With no cached product, the base constructor has already styled the buy button "issue"
        // and started a load, whose result reaches loadingGotProduct later.
        if (fullGameProduct != null) {
            loadingGotProduct(fullGameProduct);
        }
    }

    public FlutterGateScreen(String header, String subheading, boolean back, Rockstar.Callback completed) {
        super(getDefaultButton(), getDefaultButtonStyle(), getArgs(header, subheading, back), getScreenName());
        this.completed = completed;
    }

    @Override
    public void dismiss(FlutterScreenHost host, MethodCall call, MethodChannel.Result result) {
        completed.callback();
        super.dismiss(host, call, result);
    }

    @Override
    public void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "footerurl":
                Object arg = call.arguments;
                if (arg instanceof String) {
                    String argUrl = (String) arg;
                    Uri url = Uri.parse(argUrl);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, url);
                    host.startActivity(browserIntent);
                }
                break;

            // Starting the trial marks it active, runs the completion callback and closes the host
            // directly instead of going through dismiss, so the callback runs once.
            case "button2":
                Bundle bundle2 = new Bundle();
                bundle2.putString("element_label", "button2");
                bundle2.putString("text", stateString("button2", "").toLowerCase());
                Rockstar.event("play_trial", bundle2);

                GCState.setIsTrialActive(true);
                completed.callback();
                host.close(true);
                break;

            case "button1":
                super.handleMethodCall(call, result);
                break;

            default:
                super.handleMethodCall(call, result);
                break;
        }
    }

    @Override
    protected void loadingGotProduct(ProductDetails productDetails) {
        // The base update sets the buy button's label and style first; this adds only the
        // subheading. A null product from a failed load keeps the default subheading.
        super.loadingGotProduct(productDetails);
        if(setSubheaderWithPriceOnProductLoad && productDetails != null) {
            HashMap<String, Object> state = new HashMap<>();
            state.put("subheading", Lang.get(
                    "UNLOCK_SUBHEADER_DEFAULT_WITH_PRICE",
                    "This game is free to play for the first [minutes] minutes. Buy the full game for just [price].",
                    "[minutes]", totalTrialTimeInMinutes(),
                    "[price]", productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice()));
            setState(state);
        }
    }

    @Override
    public void purchaseDoneScreenDismissed() {
        // Runs when the purchase-complete notice is closed, after ownership has been recorded by
        // the base class.
        completed.callback();
    }
}

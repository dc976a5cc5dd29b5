/*
 * Base for options screens that sell the full game. It adds a buy button, a restore-purchase link
 * and a legal footer to the caller's state, and keeps the buy button in step with whether the full
 * game product has loaded. When the product is missing, the button is styled "issue" and a product
 * load starts; loadingGotProduct then shows the price, or an error with a retry prompt, and
 * tapping the button again retries. A tap with a loaded product starts the purchase and toggles a
 * shared "buttonsloading" flag around it. On success it swaps in a purchase-complete notice whose
 * dismissal calls purchaseDoneScreenDismissed, the hook subclasses override.
 */
package allaza.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.ProductDetails;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import allaza.GCState;
import allaza.GCSubscriptions;
import allaza.Lang;
import allaza.Rockstar;
import allaza.utilities.Log;

public class FlutterOptionsWithProductBaseScreen extends FlutterScreen {
    private static final Log log = new Log("FlutterOptionsWithProductBaseScreen", true, true, true);

    /**
     * Guards loadProduct so only one product request is outstanding; both callbacks clear it
     * before reporting the result.
     */
    private boolean loading = false;
    /**
     * State key of the buy button, e.g. "button1"; its style and subtitle keys are derived by
     * appending "style" and "subtitle".
     */
    private String buyButton;
    private String buyButtonStyle;

    public FlutterOptionsWithProductBaseScreen(
            String buyButton,
            String buyButtonStyle,
            HashMap<String, Object> state,
            String screenTitle
    ) {
        super("/options", "OptionsScreen", addArgs(buyButton, buyButtonStyle, state), screenTitle);
        this.buyButton = buyButton;
        this.buyButtonStyle = buyButtonStyle;

        // addArgs guarantees the style key exists, so get never returns null here. The key is
        // "issue" when no product was cached, unless the caller's state already supplied a style,
        // in which case that value decides.
        if(this.state.get(buyButton + "style").equals("issue")) {
            loadProduct();
        }
    }

    /**
     * Mutates and returns the caller's map. The footer is always overwritten, while the buy button
     * text, its style and the button4 entries are added only where the caller did not set them.
     */
    private static HashMap<String, Object> addArgs(
            String buyButton,
            String buyButtonStyle,
            HashMap<String, Object> state) {
        String loading = Lang.get("UNLOCK_LOADING", "loading...");
        ProductDetails fullGame = Rockstar.getSubscriptions().getFullGameProduct();

        HashMap<String, Object> extra = new HashMap<>();

        // legal
        String legalText = Lang.get(
                "UNLOCK_FOOTER_ANDROID", "By tapping Buy Full Game and completing your purchase, you confirm that you have read, understood, and agree to be bound by Northwind's Terms of Service ([legalLink]), and acknowledge that you have read and understood the Privacy Policy ([privacyPolicyLink]).",
                "[legalLink]",
                Lang.get("SOCIALCLUB_LEGAL_LINK", "https://www.northwind.example/legal"),
                "[privacyPolicyLink]",
                Lang.get("SOCIALCLUB_PRIVACY_LINK", "https://www.northwind.example/privacy")
        );
        state.put("footer", legalText);

        // buy game
        extra.put(buyButton, (fullGame != null) ? Lang.get("UNLOCK_BUY_FULL_GAME", "BUY FULL GAME [price]", "[price]", fullGame.getOneTimePurchaseOfferDetails().getFormattedPrice()) : loading);
        // The "issue" style marks a missing product, and the constructor checks it to decide
        // whether to start loading.
        extra.put(buyButton+"style", (fullGame != null) ? buyButtonStyle : "issue");

        // restore purchase
        extra.put("button4", Lang.get("UNLOCK_RESTORE_PURCHASES", "Restore Purchase"));
        extra.put("button4style", "restorelink");

        // combine generic extra args with custom state
        for(Map.Entry<String, Object> entry : extra.entrySet()) {
            if(!state.containsKey(entry.getKey()))
                state.put(entry.getKey(), entry.getValue());
        }
        return state;
    }

    private void loadProduct() {
        log.info("loading products");
        // The log line above is written even when a load is already running and this call returns
        // early.
        if(loading) {
            return;
        }
        loading = true;

        // set buy button
        HashMap<String, Object> state = new HashMap<>();
        state.put(buyButton, Lang.get("UNLOCK_LOADING", "loading..."));
        state.put(buyButton+"subtitle", "");
        state.put(buyButton+"style", "issue");
        setState(state);

        Rockstar.getSubscriptions().getProducts(new GCSubscriptions.ProductsCallback() {
            @Override
            public void onError(String errorCodeName, String debugString, String subtitle) {
                // Failure is reported after a one-second delay on the main thread, so the loading
                // label stays visible briefly and the state update runs on the UI thread.
                final long SIM_FAILURE = 1000;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        log.info("on error: " + errorCodeName + "," + debugString + "," + subtitle);
                        loading = false;
                        loadingGotProduct(null);
                    }
                }, SIM_FAILURE);
            }

            @Override
            public void onProducts(HashMap<String, ProductDetails> products) {
                log.info("got products: " + products);

                // A null or empty map is treated as a failure and delayed by 1000 ms; otherwise
                // the result is posted with no delay. Either way, the product is read from the
                // subscriptions object rather than from the map, and a null there produces the
                // error label.
                final long SIM_FAILURE = (products == null || products.size() == 0) ? 1000 : 0;
                if(SIM_FAILURE != 0) {
                    log.info("no products returned");
                }
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        ProductDetails p = Rockstar.getSubscriptions().getFullGameProduct();
                        loadingGotProduct(p);
                    }
                }, SIM_FAILURE);
            }
        });

    }

    @Override
    public void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        // Method names are compared with the stored key, so whatever buy button key a subclass
        // chose routes here.
        if (call.method.equals(buyButton)) {
            Bundle bundle1 = new Bundle();
            bundle1.putString("element_label", buyButton);
            bundle1.putString("text", stateString(buyButton, "").toLowerCase());
            Rockstar.event("cta_buy", bundle1);

            ProductDetails fullGame = Rockstar.getSubscriptions().getFullGameProduct();
            // Without a product, a tap on the error-styled button retries the load instead of
            // buying.
            if (fullGame != null) {
                // Captures the screen for the callbacks, where this would refer to the anonymous
                // callback object.
                FlutterOptionsWithProductBaseScreen self = this;
                Rockstar.getSubscriptions().buy(host, fullGame, new GCSubscriptions.PurchaseCallback() {
                    @Override
                    public void onStart() {
                        HashMap<String, Object> hashMap = new HashMap<>();
                        hashMap.put("buttonsloading", true);
                        self.setState(hashMap);
                    }

                    @Override
                    public void onSuccess() {
                        HashMap<String, Object> hashMap = new HashMap<>();
                        hashMap.put("buttonsloading", false);
                        self.setState(hashMap);

                        Bundle bundle = new Bundle();
                        bundle.putString("product_name", fullGame.getProductId());
                        Rockstar.event("purchase_success", bundle);

                        // Ownership is recorded before the thank-you notice replaces this screen.
                        GCState.setIsGameOwner(true);

                        HashMap<String, Object> state = new HashMap<>();
                        state.put("logo", Rockstar.GfxLogo());
                        state.put("background", Rockstar.GfxBackground());
                        state.put("heading", Lang.get("PURCHASE_COMPLETE_HEADING", "Thank you for your purchase"));
                        state.put("subheading", Lang.get("PURCHASE_COMPLETE_SUBHEADING", "The full game is now unlocked and ready to play."));
                        state.put("button1", Lang.get("PURCHASE_COMPLETE_OKAY", "Okay"));
                        state.put("button1style", "primary");
                        state.put("button1action", "dismiss");

                        // The notice's dismissal reports a play_game event and then calls the
                        // hook, which is empty here.
                        self.setScreen(new FlutterNoticeScreen(state, () -> {
                            Bundle bundle2 = new Bundle();
                            bundle2.putString("element_label", "purchased");
                            bundle2.putString("text", Lang.get("PURCHASE_COMPLETE_OKAY", "Okay"));
                            Rockstar.event("play_game", bundle2);
                            purchaseDoneScreenDismissed();
                        }, "Game Purchased"));
                    }

                    @Override
                    public void onFailure(String errorCode, String error, String reason) {
                        HashMap<String, Object> hashMap = new HashMap<>();
                        hashMap.put("buttonsloading", false);
                        self.setState(hashMap);

                        // A user-cancelled purchase only restores the buttons; other failures also
                        // show the reason in an alert.
                        if (!"USER_CANCELED".equals(errorCode)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(self.host);
                            builder.setTitle(Lang.get("ERROR_HEADING", "Error"))
                                    .setMessage(reason);
                            builder.setPositiveButton("OK", null);

                            // create alert dialog
                            AlertDialog dialog = builder.create();

                            // show alert dialog
                            dialog.show();
                        }
                    }
                }, "");
            } else {
                log.info("try loading product again");
                loadProduct();
            }
        } else if (call.method.equals("button4")) {
            Bundle bundle4 = new Bundle();
            bundle4.putString("element_label", "button4");
            bundle4.putString("text", stateString("button4", "").toLowerCase());
            Rockstar.event("cta_restore_purchase", bundle4);
        } else {
            super.handleMethodCall(call, result);
        }
    }

    /**
     * Called with null after a failed or empty load. The error style and try-again subtitle invite
     * a tap that reaches the retry branch above.
     */
    protected void loadingGotProduct(ProductDetails productDetails) {
        HashMap<String, Object> state = new HashMap<>();
        if(productDetails != null) {
            state.put(buyButton, Lang.get("UNLOCK_BUY_FULL_GAME", "BUY FULL GAME [price]", "[price]", productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice()));
            state.put(buyButton+"subtitle", "");
            state.put(buyButton+"style", buyButtonStyle);
        } else {
            state.put(buyButton, Lang.get("UNLOCK_BUY_FULL_GAME_ERROR", "UNABLE TO LOAD PRICE"));
            state.put(buyButton+"subtitle", Lang.get("UNLOCK_BUY_FULL_GAME_TRY_AGAIN", "tap to try again"));
            state.put(buyButton+"style", "error");
        }
        setState(state);
    }

    /**
     * Hook run after the purchase-complete notice is dismissed; it does nothing here, and
     * subclasses override it to continue their flow.
     */
    public void purchaseDoneScreenDismissed() {
    }

    /**
     * Sets the same "buttonsloading" flag that the purchase callbacks set and clear.
     */
    void setLoading(boolean v) {
        setState(new HashMap<String, Object>() {{
            put("buttonsloading", v);
        }});
    }
}

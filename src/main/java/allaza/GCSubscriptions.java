/*
 * Wraps a single BillingClient, and every billing operation goes through whenConnected. That
 * method runs the work at once when the client is ready, or connects first and sends a setup
 * failure to the handler each caller passes. getProducts caches product details by id. buy records
 * the callback and product id, and onPurchasesUpdated takes them up, acknowledging matching
 * purchased items. Acknowledging a purchase that contains the full-game id sets GCState's owner
 * flag. checkForNewPurchases does the same for every purchased in-app item the store reports. A
 * second buy before the first ends overwrites the recorded callback, so only one purchase is
 * followed at a time.
 */
package allaza;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import allaza.utilities.Log;

/**
 * Buying the full game through Google Play Billing. The full-game product is the first product of
 * SDK.config's googleplay.products. Only a completed and acknowledged purchase of it makes the
 * player the game's owner.
 */
public class GCSubscriptions implements PurchasesUpdatedListener {
    private static final Log log = new Log("GCSubscriptions", true, true, true);

    /**
     * Receives getProducts' results: either the loaded details keyed by product id, or an error's
     * code name, debug message and localized subtitle.
     */
    public interface ProductsCallback {
        void onProducts(HashMap<String, ProductDetails> products);

        void onError(String errorCodeName, String debugString, String subtitle);
    }

    /**
     * onStart runs before any billing call is made, so it comes even when the connection then
     * fails.
     */
    public interface PurchaseCallback {
        void onStart();

        void onSuccess();

        void onFailure(String errorCode, String error, String reason);
    }

    /**
     * Connected and ConnectionFailed are the two branches whenConnected picks between.
     */
    private interface Connected {
        void run();
    }

    private interface ConnectionFailed {
        void failed(BillingResult result);
    }

    /**
     * Built with this object as its listener, so every purchase result arrives in
     * onPurchasesUpdated.
     */
    private final BillingClient billingClient;
    /**
     * Cache filled by getProducts; entries are only added or replaced, never removed.
     */
    private final HashMap<String, ProductDetails> products = new HashMap<>();
    /**
     * Set by buy and cleared by onPurchasesUpdated or by a failed launch; null means no caller is
     * waiting.
     */
    private PurchaseCallback pendingPurchase;
    /**
     * Kept after the purchase ends; onPurchasesUpdated uses it to pick which purchases answer the
     * pending callback.
     */
    private String pendingProductId;

    public GCSubscriptions(Context context) {
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }

    private static String fullGameProductId() {
        // Reads the first configured product, so an empty googleplay.products array throws
        // ArrayIndexOutOfBoundsException here.
        return GCConfig.C.googleplay.products[0].ProductID;
    }

    private static String codeName(int responseCode) {
        // Codes not listed here all map to "ERROR".
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.OK: return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED: return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return "ITEM_NOT_OWNED";
            default: return "ERROR";
        }
    }

    private static void fail(PurchaseCallback callback, BillingResult result) {
        // The reason is the localized PURCHASE_FAILED_MESSAGE, with English as the default.
        callback.onFailure(codeName(result.getResponseCode()), result.getDebugMessage(),
                Lang.get("PURCHASE_FAILED_MESSAGE", "The purchase could not be completed. Please try again later."));
    }

    /**
     * A ready client skips startConnection. After a later disconnect only a log line results; the
     * next call sees isReady false and connects again.
     */
    private void whenConnected(Connected connected, ConnectionFailed failed) {
        if (billingClient.isReady()) {
            connected.run();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected.run();
                } else {
                    failed.failed(result);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                log.info("billing service disconnected");
            }
        });
    }

    /**
     * Asks billing for the products SDK.config lists and keeps their details.
     */
    public void getProducts(ProductsCallback callback) {
        // One handler serves both a failed connection and a failed product query, so the caller
        // gets the same onError shape for either.
        ConnectionFailed failed = result -> callback.onError(codeName(result.getResponseCode()), result.getDebugMessage(),
                Lang.get("UNLOCK_BUY_FULL_GAME_TRY_AGAIN", "tap to try again"));
        whenConnected(() -> {
            List<QueryProductDetailsParams.Product> list = new ArrayList<>();
            // Every configured product is queried as an in-app (INAPP) product, not a
            // subscription.
            for (GCConfig.GooglePlayConfig.Product product : GCConfig.C.googleplay.products) {
                list.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(product.ProductID)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
            }
            billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(list).build(), (result, details) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    failed.failed(result);
                    return;
                }
                HashMap<String, ProductDetails> loaded = new HashMap<>();
                // Products billing does not return are simply absent from the map the callback
                // receives.
                for (ProductDetails productDetails : details) {
                    loaded.put(productDetails.getProductId(), productDetails);
                }
                // Merged into the cache, so products loaded by earlier calls stay.
                products.putAll(loaded);
                callback.onProducts(loaded);
            });
        }, failed);
    }

    /**
     * The full-game product's details, null until they are loaded.
     */
    public ProductDetails getFullGameProduct() {
        // Null until a getProducts call has returned the full-game product.
        return products.get(fullGameProductId());
    }

    /**
     * Starts the purchase flow for the product. The callback hears onSuccess once the purchase is
     * completed and acknowledged, else onFailure ("USER_CANCELED" for a cancelled flow).
     */
    public void buy(Activity activity, ProductDetails product, PurchaseCallback callback, String obfuscatedAccountId) {
        callback.onStart();
        whenConnected(() -> {
            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build()))
                    .build();
            // Recorded before the flow launches, because the outcome arrives later through
            // onPurchasesUpdated.
            pendingPurchase = callback;
            pendingProductId = product.getProductId();
            BillingResult result = billingClient.launchBillingFlow(activity, params);
            // A refused launch fails at once and clears the pending callback, so a late update
            // cannot reach it; pendingProductId stays set.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                pendingPurchase = null;
                fail(callback, result);
            }
        }, result -> fail(callback, result));
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // The callback is taken and cleared first, so any later update not started by buy finds no
        // callback to notify.
        PurchaseCallback callback = pendingPurchase;
        pendingPurchase = null;
        // A cancelled flow comes here too, and the caller hears onFailure with "USER_CANCELED".
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            log.info("purchase ended: " + codeName(result.getResponseCode()) + " " + result.getDebugMessage());
            if (callback != null) {
                fail(callback, result);
            }
            return;
        }
        for (Purchase purchase : purchases) {
            // Only completed (PURCHASED, not PENDING) purchases that include the pending product
            // count. If none match, the callback hears nothing.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getProducts().contains(pendingProductId)) {
                // Acknowledgement is asynchronous; the captured callback hears onSuccess only once
                // it succeeds.
                acknowledge(purchase, failure -> {
                    if (callback == null) {
                        return;
                    }
                    if (failure == null) {
                        callback.onSuccess();
                    } else {
                        fail(callback, failure);
                    }
                });
            }
        }
    }

    private interface Acknowledged {
        /** Null when the purchase is acknowledged, else the failed result. */
        void done(BillingResult failure);
    }

    private void acknowledge(Purchase purchase, Acknowledged acknowledged) {
        // An already acknowledged purchase skips the billing call but still grants ownership.
        if (purchase.isAcknowledged()) {
            ownerIfFullGame(purchase);
            acknowledged.done(null);
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(params, result -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                ownerIfFullGame(purchase);
                acknowledged.done(null);
            } else {
                acknowledged.done(result);
            }
        });
    }

    private static void ownerIfFullGame(Purchase purchase) {
        // Other products are acknowledged without changing ownership.
        if (purchase.getProducts().contains(fullGameProductId())) {
            GCState.setIsGameOwner(true);
        }
    }

    /**
     * Looks up the owned purchases and makes the player the owner when the full game is among
     * them, unless the tool overrides disable these checks. The callback runs in every case.
     */
    public void checkForNewPurchases(boolean userInitiated, Rockstar.Callback callback) {
        GCState.ToolOverrides overrides = GCState.overrides();
        // A null overrides object means the checks run.
        if (overrides != null && overrides.disableChecksForNewPurchases) {
            callback.callback();
            return;
        }
        whenConnected(() -> billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (Purchase purchase : purchases) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                // Acknowledgement results are ignored, and the callback below does
                                // not wait for them, so the owner flag may be set after the
                                // callback has run.
                                acknowledge(purchase, failure -> { });
                            }
                        }
                    }
                    // Runs whatever the response code, so the caller always continues.
                    callback.callback();
                }), result -> callback.callback());
    }
}

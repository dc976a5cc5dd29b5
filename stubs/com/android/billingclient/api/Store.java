// Stand-in for Google Play Billing (a billing service, not served here): the store's side. Its
// catalogue is what a run or test registers. It answers unpaid: a purchase flow ends cancelled by
// the user unless a test's own call pays for it, and the owned purchases are only those completed
// so.
package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {
    static final Map<String, String> catalogue = new LinkedHashMap<>();
    static final List<Purchase> purchases = new ArrayList<>();
    private static boolean payNext;
    private static BillingClient flowClient;
    private static String flowProduct;

    /** Lists a product at a formatted price, e.g. "€4.99". */
    public static synchronized void addProduct(String productId, String formattedPrice) {
        catalogue.put(productId, formattedPrice);
    }

    /** The player pays at the next purchase flow. */
    public static synchronized void payForNextPurchase() {
        payNext = true;
    }

    /** A purchase completed outside the game, e.g. in the store app. */
    public static synchronized void purchaseOutsideApp(String productId) {
        purchases.add(new Purchase(productId));
    }

    public static synchronized List<Purchase> purchases() {
        return new ArrayList<>(purchases);
    }

    static synchronized void startFlow(BillingClient client, String productId) {
        flowClient = client;
        flowProduct = productId;
    }

    static synchronized void finishFlow() {
        final BillingClient client = flowClient;
        if (client == null) {
            return;
        }
        final List<Purchase> bought;
        final BillingResult result;
        if (payNext) {
            Purchase purchase = new Purchase(flowProduct);
            purchases.add(purchase);
            bought = Collections.singletonList(purchase);
            result = new BillingResult(BillingClient.BillingResponseCode.OK, "");
        } else {
            bought = null;
            result = new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, "The user canceled the purchase");
        }
        payNext = false;
        flowClient = null;
        flowProduct = null;
        post(() -> client.listener.onPurchasesUpdated(result, bought));
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

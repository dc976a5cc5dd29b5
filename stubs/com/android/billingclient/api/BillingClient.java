// Stand-in for Google Play Billing's client (a billing service, not served here). It talks to the
// stand-in Store and answers on the main thread, as the real client does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Differs from Play Billing in these ways: the Builder's context is ignored and
 * enablePendingPurchases does nothing. startConnection always reports OK on the main looper and
 * never calls onBillingServiceDisconnected, and ready never turns false again. Products come from
 * Store's in-process catalogue. launchBillingFlow reads only the first product-details entry and
 * refuses an owned product at once. Purchases end through ProxyBillingActivity and
 * Store.finishFlow.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        Store.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        synchronized (Store.class) {
            for (QueryProductDetailsParams.Product product : params.products) {
                String price = Store.catalogue.get(product.productId);
                if (price != null) {
                    details.add(new ProductDetails(product.productId, price));
                }
            }
        }
        BillingResult result = ready ? result(BillingResponseCode.OK, "") : disconnected();
        Store.post(() -> responseListener.onProductDetailsResponse(result, ready ? details : new ArrayList<>()));
    }

    /** Opens the store's purchase screen over the activity; the result reaches the listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        String productId = params.productDetailsParams.get(0).productDetails.getProductId();
        synchronized (Store.class) {
            if (!Store.catalogue.containsKey(productId)) {
                return result(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product " + productId);
            }
            for (Purchase purchase : Store.purchases) {
                if (purchase.getProducts().contains(productId)) {
                    return result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned");
                }
            }
            Store.startFlow(this, productId);
        }
        activity.startActivity(new Intent(activity, ProxyBillingActivity.class));
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (Store.class) {
            for (Purchase purchase : Store.purchases) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledged = true;
                    code = BillingResponseCode.OK;
                }
            }
        }
        BillingResult result = ready ? result(code, "") : disconnected();
        Store.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = ready ? Store.purchases() : new ArrayList<>();
        BillingResult result = ready ? result(BillingResponseCode.OK, "") : disconnected();
        Store.post(() -> responseListener.onQueryPurchasesResponse(result, owned));
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected to the billing service");
    }

    private static BillingResult result(int code, String debugMessage) {
        return new BillingResult(code, debugMessage);
    }
}

// Stand-in for Google Play Billing (a billing service, not served here): the store's purchase screen, which
// the billing flow opens over the game. It ends the pending flow and closes: paid only when the
// test had the player pay (Store.payForNextPurchase), else cancelled by the user.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Bundle;

public class ProxyBillingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Store.finishFlow();
        finish();
    }
}

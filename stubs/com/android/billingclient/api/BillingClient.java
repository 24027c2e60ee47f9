/*
 * Stand-in for Google Play's billing client, which is not rebuilt here. It answers unpaid: the
 * connection sets up, the purchase history is empty and a purchase flow is never completed. Only
 * the members taflib's UpgraderBase calls are here.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class BillingClient {

    public interface SkuType {
        String INAPP = "inapp";
    }

    public interface BillingResponse {
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
    }

    public static class Builder {
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        // The listener is called at once on the calling thread, unlike the real client, which
        // reports only after its service connection is made.
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    public void endConnection() {
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        return BillingResponse.BILLING_UNAVAILABLE;
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        listener.onPurchaseHistoryResponse(BillingResponse.OK, new ArrayList<Purchase>());
    }
}

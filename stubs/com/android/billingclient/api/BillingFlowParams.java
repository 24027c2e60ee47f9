/*
 * Stand-in for Google Play's billing flow parameters: the product and its type.
 */
package com.android.billingclient.api;

public class BillingFlowParams {

    public static class Builder {
        /**
         * The sku is dropped here, unlike the real builder, which keeps it.
         */
        public Builder setSku(String sku) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}

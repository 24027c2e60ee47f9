/*
 * Stand-in for Google Play's purchase record. The billing stand-in never makes one.
 */
package com.android.billingclient.api;

public class Purchase {
    private String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}

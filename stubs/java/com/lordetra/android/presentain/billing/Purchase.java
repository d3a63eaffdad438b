// Stand-in for Purchase of the store's billing sample: one purchase (product, time, payload).
package com.lordetra.android.presentain.billing;

public class Purchase {

    private final String mSku;
    private final long mPurchaseTime;
    private final String mDeveloperPayload;

    public Purchase(String sku, long purchaseTime, String developerPayload) {
        mSku = sku;
        mPurchaseTime = purchaseTime;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}

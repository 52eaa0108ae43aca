// Stand-in for the in-app billing sample's Purchase: one bought item, with the purchase data
// (JSON) and signature the store hands back.
package com.rentadex.sdk.Util;

public class Purchase {
    private final String mSku;
    private final long mPurchaseTime;
    private final String mOriginalJson;
    private final String mSignature;

    Purchase(String sku, long purchaseTime, String originalJson, String signature) {
        mSku = sku;
        mPurchaseTime = purchaseTime;
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    /**
     * Package-private here, but the sample's getSku is public.
     */
    String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}

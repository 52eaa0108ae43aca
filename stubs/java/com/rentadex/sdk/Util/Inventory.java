// Stand-in for the in-app billing sample's Inventory: the purchases owned (bought, not yet
// consumed) when it was queried, by product id.
package com.rentadex.sdk.Util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchases;

    Inventory(Map<String, Purchase> purchases) {
        mPurchases = new HashMap<>(purchases);
    }

    /** The owned purchase of this product, or null when it is not owned. */
    public Purchase getPurchase(String sku) { return mPurchases.get(sku); }
}

/*
 * Stand-in for Inventory of Google's in-app billing helper code (Play billing, not to be had here): the SKUs a user
 * owns. The stand-in store's inventory owns nothing; only a test adds a purchase, with addPurchaseForTest.
 */
package com.pelnotra.audioplayer.chromecastaudio.free.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Lacks the real getPurchase and getSkuDetails.
 */
public class Inventory {

    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }

    /** For tests only: nothing in the app or the host calls this. */
    public void addPurchaseForTest(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }
}

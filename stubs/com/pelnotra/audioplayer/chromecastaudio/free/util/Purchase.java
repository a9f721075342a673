/*
 * Stand-in for Purchase of Google's in-app billing helper code (Play billing, not to be had here): an owned SKU.
 * The stand-in store never makes one; only a test does (see Inventory.addPurchaseForTest).
 */
package com.pelnotra.audioplayer.chromecastaudio.free.util;

public class Purchase {

    private final String mSku;

    /**
     * Holds only the SKU; the real one parses the store's JSON.
     */
    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}

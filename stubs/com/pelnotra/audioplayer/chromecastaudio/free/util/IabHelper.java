/*
 * Stand-in for IabHelper of Google's in-app billing helper code (it binds Google Play's billing service, which this
 * host lacks; not to be had here). It answers as the store does for a user who has paid for nothing: setup
 * succeeds, the inventory owns no SKU, and a purchase flow fails. Callbacks come at once, on the caller's thread.
 * The only way to own a SKU is a test setting sInventoryForTest.
 */
package com.pelnotra.audioplayer.chromecastaudio.free.util;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** For tests only: when set, queryInventoryAsync reports this inventory. Nothing in the app or the host sets it. */
    public static Inventory sInventoryForTest;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) {
        // No setup check here; the real IabHelper throws IllegalStateException when called before
        // setup or after dispose.
        Inventory inventory = sInventoryForTest != null ? sInventoryForTest : new Inventory();
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(new IabResult(3, "Billing unavailable: no store on this device."), null);
    }

    public void dispose() {
    }
}

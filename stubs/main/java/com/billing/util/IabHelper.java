package com.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Stand-in for the in-app billing helper that talks to the phone's store, which is not rebuilt
 * here. It answers as the store does for a user who has not paid: setup succeeds, the inventory
 * holds no purchase and a purchase flow ends unpaid. Only a test's own call to recordPurchase
 * puts a purchase into it. Answers come on the main looper, as the store's do.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    static final HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

    final Handler handler = new Handler(Looper.getMainLooper());
    boolean disposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** For tests only: the store records that this user bought the item. */
    public static void recordPurchase(String sku) {
        purchases.put(sku, new Purchase(sku));
    }

    public void enableDebugLogging(boolean enable) {
    }

    /**
     * Always answers success; the real helper binds to the store's billing service, which can
     * fail.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                        new Inventory(new HashMap<String, Purchase>(purchases)));
            }
        });
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        // Only disposal is checked here; the real helper also throws before setup has finished.
        if (disposed)
            throw new IllegalStateException("IabHelper was disposed of");
        post(new Runnable() {
            public void run() {
                Purchase p = purchases.get(sku);
                if (p == null)
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
                else
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), p);
            }
        });
    }

    /**
     * Always false; the real helper returns true and handles results whose request code matches
     * its purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    void post(Runnable r) {
        if (!disposed)
            handler.post(r);
    }
}

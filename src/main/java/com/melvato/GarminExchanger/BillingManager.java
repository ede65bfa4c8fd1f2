/*
 * Manages in-app billing for a single product. The constructor starts IabHelper setup, and only a
 * successful setup leads to an asynchronous inventory query. The inventory callback and the
 * purchase callback end the same way: when the pro SKU is owned or has just been bought and passes
 * verifyPurchase, they post setProVersion(true) through runOnUiThread, so the view change happens
 * on the UI thread whichever thread delivers the callback. Failures at every stage are only logged
 * through reportError.
 */
package com.melvato.GarminExchanger;

import android.widget.Toast;

import melvato.tools.AppLog;

import com.billing.util.IabHelper;
import com.billing.util.IabResult;
import com.billing.util.Inventory;
import com.billing.util.Purchase;

public class BillingManager {

    String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	/**
	 * The same SKU is matched in both inventory results and purchase results, so changing it
	 * changes which product unlocks pro.
	 */
	String proSkuId = "pro";
	
	MainActivity activity;
	
	IabHelper iabHelper;
	
    // Callback for when the inventory query is finished
    IabHelper.QueryInventoryFinishedListener inventoryListener =
       new IabHelper.QueryInventoryFinishedListener() {
    	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            AppLog.debug("Query inventory finished.");

            // On a failed query the activity is not touched, and this callback never switches pro
            // off.
            if (result.isFailure()) {
            	reportError("Failed to query inventory: " + result);
                return;
            } else {
                AppLog.debug("Query inventory was successful.");
                
                boolean isPro = false;
                
                Purchase proPurchase = inventory.getPurchase(proSkuId);
                isPro = (proPurchase != null) && verifyPurchase(proPurchase);
                AppLog.debug("User is " + (isPro ? "PRO" : "NOT PRO"));

                // Only a positive result reaches the activity; a non-pro result leaves
                // setProVersion uncalled.
                if (isPro) {
                    activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.setProVersion(true);
						}
					});
                }
 
            }	
        	
        }
    };	
	
	
	// Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = 
    	new IabHelper.OnIabPurchaseFinishedListener() { 
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            AppLog.debug("Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
                reportError("Error purchasing: " + result);
                return;
            }
            // A purchase that fails verifyPurchase is logged and does not unlock pro.
            if (!verifyPurchase(purchase)) {
            	reportError("Error purchasing. Authenticity verification failed.");
                return;
            }

            AppLog.debug("Purchase successful.");

            // Purchases of any other SKU finish here without changing the activity.
            if (purchase.getSku().equals(proSkuId)) {
                AppLog.debug("Version purchased.");
                activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.setProVersion(true);
					}
				});
            }
        }
    }; 
	
	BillingManager(MainActivity activity_){
		 activity = activity_;
		 AppLog.debug("Creating IAB helper.");
		 iabHelper = new IabHelper(activity, publicKey);
		 // enable debug logging (for a production application, you should set this to false).
		 iabHelper.enableDebugLogging(true);
		 
		 AppLog.debug("Starting setup.");
		 // Inventory is queried inside the setup callback, after a successful result, not right
		 // after startSetup returns.
		 iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			   public void onIabSetupFinished(IabResult result) {	
				   AppLog.debug("Setup finished.");
		           if (!result.isSuccess()) {
		              reportError("Problem setting up in-app billing: " + result);
		              return;
		           }
		          
		           // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
		           AppLog.debug("Setup successful. Querying inventory.");
		           iabHelper.queryInventoryAsync(inventoryListener);
			   }
		 });	    
		 
	}
	
	/**
	 * Writes to both the error and the debug log; the user is shown nothing.
	 */
	void reportError(String str){
        AppLog.error("**** TrivialDrive Error: " + str);
        AppLog.debug("Error: " + str);
	}
	
	boolean verifyPurchase(Purchase purchase){
		return true;
	}
	
	/**
	 * The result of the flow arrives later in purchaseListener. An IllegalStateException from the
	 * helper only produces a short "Error" toast.
	 */
	void launchPurchaseFlow(){
		try{
		iabHelper.launchPurchaseFlow(activity, proSkuId, 10101,
        purchaseListener, "123456789");
		}catch(IllegalStateException e){
			Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
		}
	}
}

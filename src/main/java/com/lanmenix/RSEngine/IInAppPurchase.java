/*
 * Declares the in-app purchase provider that MainActivityBase registers through
 * NativeInterface.initInAppPurchases when createInAppPurchases returns non-null.
 */
package com.lanmenix.RSEngine;

import android.content.Intent;

public interface IInAppPurchase {
	// Called by RSEngine
	void makePurchase(String productID);
	void destroy();
	void requestAvailableProducts(String szConcatenatedProductIDs);
	void consumePurchase(String szTransactionId);
	void restorePurchases();
	boolean handleActivityResult(int requestCode, int resultCode, Intent data);
	void onResume();
	
	void simulatorMode();
}

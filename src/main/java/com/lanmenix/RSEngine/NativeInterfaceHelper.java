package com.lanmenix.RSEngine;

import android.util.Log;

import java.util.List;

/**
 * Bridges Java billing and game-service events to the C++ layer. Every result goes through
 * nativeInAppPurchaseResult with a status string such as "purchased", "failed", "restored" or
 * "consumed".
 */
public class NativeInterfaceHelper {
	private static String TAG = NativeInterfaceHelper.class.getSimpleName();

	/** This routine notify C++ layer about in-app transaction has occurred */
	public static void onPurchaseSucceded(final InAppPurchaseTransaction tr) {
		Log.i(TAG, "onPurchaseSucceded. product=" + tr.getProductId());
		
		// Each callback runs the native call on its own new thread, so the caller never blocks,
		// but callbacks from separate calls have no guaranteed order relative to each other.
		new Thread(new Runnable() {
			@Override
			public void run() {
				NativeInterface.nativeInAppPurchaseResult(tr.getProductId(), "purchased", tr.getTransactionId(), tr.getTransactionReceipt());		
			}
		}).start();
	}

	/** This routine notify C++ layer about in-app transaction has failed */
	public static void onPurchaseFailed(final String product, final String result) {
		Log.i(TAG, "onPurchaseFailed. product=" + product);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// A failure carries no transaction id, and the reason text is passed in the
				// receipt slot.
				NativeInterface.nativeInAppPurchaseResult(product, "failed", null, result);

			}
		}).start();
	}
	
	/** This routine notify C++ layer about in-app transaction has been cancelled */
	public static void onPurchaseCancelled(final String product) {

		Log.i(TAG, "onPurchaseCancelled. product=" + product);

		new Thread(new Runnable() {
			@Override
			public void run() {
				NativeInterface.nativeInAppPurchaseResult(product, "cancelled", null, null);

			}
		}).start();
	}

	/** This routine notify C++ layer about product needs to be restored */
	public static void onPurchaseRestored(final InAppPurchaseTransaction tr) {
		Log.i(TAG, "onPurchaseRestored. product=" + tr.getProductId());

		new Thread(new Runnable() {
			@Override
			public void run() {
				NativeInterface.nativeInAppPurchaseResult(tr.getProductId(), "restored", tr.getTransactionId(), tr.getTransactionReceipt());		
			}
		}).start();
	}
	
	/** This routine notifies C++ layer about restored products, then about the restore being finished */
	public static void onInventoryRestored(final List<InAppPurchaseTransaction> inventory) {
		// The inventory must not be null, since size() is called on it here before the thread
		// starts.
		Log.i(TAG, String.format("onInventoryRestored (%d items)", inventory.size()));
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Restored items and the final "restore_finished" are sent from one thread, so C++
				// sees every item before the finish marker. An empty list still sends the marker.
				for( InAppPurchaseTransaction tr: inventory)  {
					Log.i(TAG, String.format("onInventoryRestored product %s", tr.getProductId()));
					NativeInterface.nativeInAppPurchaseResult(tr.getProductId(), "restored", tr.getTransactionId(), tr.getTransactionReceipt());			
				}
				NativeInterface.nativeInAppPurchaseResult(null, "restore_finished", null, null);		
			}
		}).start();
	}	
		
	/** This routine notifies C++ layer when restore products failed */
	public static void onRestoreInventoryFailed(final String result) {
		
		Log.i(TAG, "onRestoreInventoryFailed. result=" + result);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A restore failure has no product, and the reason goes in the receipt slot, as it
				// does for a purchase failure.
				NativeInterface.nativeInAppPurchaseResult(null, "restore_failed", null, result);		
			}
		}).start();
	}	
	
	/** This routine notifies C++ layer when purchase has been consumed */
	public static void onPurchaseConsumed(final InAppPurchaseTransaction tr) {

		Log.i(TAG, "onPurchaseConsumed. product=" + tr.getProductId());

		new Thread (new Runnable() {
			@Override
			public void run() {
				NativeInterface.nativeInAppPurchaseResult(tr.getProductId(), "consumed", tr.getTransactionId(), tr.getTransactionReceipt());			
			}
		}).start();
	}
	
	/** This routine notifies C++ layer when in-app purchase was identified as fraudulent transaction */
	public static void onPurchaseFraud(final String product, final String transactionId) {

		Log.i(TAG, "onPurchaseFraud. product=" + product);

		new Thread (new Runnable() {
			@Override
			public void run() {
				// A fraud report carries the transaction id but no receipt.
				NativeInterface.nativeInAppPurchaseResult(product, "fraud", transactionId, null);
			}
		}).start();
		
	}
	
	/** This routine notifies C++ layer when it has received list of available in-app products */
	public static void onAvailableProductsFinished(List<RSEngineInAppProductInfo> availableProductList, List<String> invalidProductList) {
		Log.i(TAG, "onAvailableProductsFinished");
		
		// The lists are copied to arrays on the calling thread before the worker starts. A null
		// list stays null rather than becoming an empty array.
		final RSEngineInAppProductInfo[] _availableProductList = (availableProductList != null) ? availableProductList.toArray(new RSEngineInAppProductInfo[0]) : null;
		final String[] _invalidProductList = (invalidProductList != null) ? invalidProductList.toArray(new String[0]) : null;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				NativeInterface.nativeAvailableProductsFinished(_availableProductList, _invalidProductList);
			}
		}).start();
	}

	/** This routine notifies C++ layer when it has failed to receive list of available in-app products */
	public static void onAvailableProductsFailed(String error, String description) {
		Log.i(TAG, String.format("onAvailableProductsFailed: %s %s", error, description));
		
		// These final copies let the anonymous Runnable capture the parameters.
		final String _error = error;
		final String _description = description;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				NativeInterface.nativeAvailableProductsFailed(_error, _description );
			}
		}).start();
	}
		
	public static void onGameCenterRank(final boolean success, final String category, final String player, final long score, final int rank) {
		Log.i(TAG, "onGameCenterRank. success=" + success + " category=" + category + " player=" + player + " score=" + score + " rank=" + rank);

		new Thread(new Runnable() {
			@Override
			public void run() {
				NativeInterface.nativeGameCenterRankCallback(success, category, player, score, rank);			
			}
		}).start();
	}
	
}

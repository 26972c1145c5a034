package com.lanmenix.RSEngine;

// A class to encapsulate an In-Purchase transaction.  We instantiate an instance of this class
// based on the details of the transaction as given by the billing service of an app store.
public class InAppPurchaseTransaction
{
	/**
	 * Stores the store's product, transaction and receipt values exactly as passed in.
	 */
	public InAppPurchaseTransaction(String productId, String transactionID, String transactionReceipt) {
		this.mProductId = productId;
		this.mTransactionId = transactionID;
		this.mTransactionReceipt = transactionReceipt;
	}

	public String getProductId() {
		return mProductId;
	}

	public String getTransactionId() {
		return mTransactionId;
	}

	public String getTransactionReceipt() {
		return mTransactionReceipt;
	}

	private String mProductId;
	private String mTransactionId;
	private String mTransactionReceipt;
}

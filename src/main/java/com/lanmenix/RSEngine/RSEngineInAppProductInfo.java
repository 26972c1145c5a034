/*
 * Holds one in-app product: an id fixed at construction, plus title, description, formatted price
 * and numeric price set together by setProductInfo.
 */
package com.lanmenix.RSEngine;

/**
 * Product info for In-App Billing
 */
public class RSEngineInAppProductInfo {
	private String mProductId;
	private String mTitle;
	private String mDescription;
	private String mFormattedPrice;
	private float mPriceValue; 
	
	public RSEngineInAppProductInfo (String productId) {
		mProductId = productId;
	}
	
	/**
	 * Replaces all four values in one call; until the first call, the getters return null and 0.
	 */
	public void setProductInfo(String title, String description, String formattedPrice, float priceValue) {
		mTitle = title;
		mDescription = description;
		mFormattedPrice = formattedPrice;
		mPriceValue = priceValue;
	}
	
	public String getProductId() {
		return mProductId;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public String getFormattedPrice() {
		return mFormattedPrice;
	}
	
	public float getPriceValue() {
		return mPriceValue;
	}
}

// Stand-in for the billing helper's Purchase: an owned item read from its purchase JSON.
package com.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;
    private final String mDeveloperPayload;

    Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}

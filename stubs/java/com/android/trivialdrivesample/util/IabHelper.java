// Stand-in for the in-app billing helper: a local store that answers unpaid. Every answer comes
// later on the main looper. Only a test's own call (the static setters) sets a catalogue, an owned
// purchase or a purchase outcome.
package com.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper {
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    // The store account, shared by every helper.
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();
    private static final Map<String, SkuDetails> sCatalogue = new HashMap<String, SkuDetails>();
    private static final Map<String, Integer> sOutcomes = new HashMap<String, Integer>();
    private static final Map<String, String> sPayloads = new HashMap<String, String>();
    private static int sSetupResponse = 0;
    private static int sInventoryResponse = 0;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mDebugTag = TAG;
    private boolean mDebugLog = false;

    /**
     * Ignores both arguments: unlike the real helper, it binds no billing service and never checks
     * purchase signatures against the key.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /**
     * No billing service is bound; the answer is whatever setSetupResponse last stored, and the
     * other calls, unlike the real helper's, do not require setup to have finished first.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mMainHandler.post(() -> {
            int response = getSetupResponse();
            listener.onIabSetupFinished(new IabResult(response, response == 0 ? "Setup successful." : "Billing unavailable."));
        });
    }

    /**
     * The real helper unbinds its service here, ends setup and makes later calls throw; this one
     * does nothing, so the helper stays usable.
     */
    public void dispose() {
        logDebug("Disposing.");
    }

    /** No purchase activity is launched here, so no result is ever this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Starts no purchase activity and ignores act and requestCode: the outcome stored for sku
     * decides the answer, and a second async call made while one is pending is not refused, as the
     * real helper's in-progress check would refuse it.
     */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String extraData) {
        logDebug("Launching purchase flow for " + sku);
        mMainHandler.post(() -> {
            Purchase purchase = null;
            IabResult result;
            synchronized (IabHelper.class) {
                Integer outcome = sOutcomes.get(sku);
                if (outcome == null) {
                    result = new IabResult(-1005, "User canceled.");
                } else if (outcome != 0) {
                    result = new IabResult(outcome, "Purchase failed.");
                } else {
                    purchase = newPurchase(sku, sPayloads.containsKey(sku) ? sPayloads.get(sku) : extraData);
                    sOwned.put(sku, purchase);
                    result = new IabResult(0, "Success");
                }
            }
            logDebug("Purchase of " + sku + ": " + result);
            listener.onIabPurchaseFinished(result, purchase);
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        logDebug("Querying inventory.");
        mMainHandler.post(() -> {
            Inventory inv = null;
            IabResult result;
            synchronized (IabHelper.class) {
                if (sInventoryResponse != 0) {
                    result = new IabResult(sInventoryResponse, "Error refreshing inventory.");
                } else {
                    inv = new Inventory();
                    for (Purchase p : sOwned.values())
                        inv.addPurchase(p);
                    if (querySkuDetails && moreSkus != null) {
                        for (String sku : moreSkus) {
                            if (sCatalogue.containsKey(sku))
                                inv.addSkuDetails(sku, sCatalogue.get(sku));
                        }
                    }
                    result = new IabResult(0, "Inventory refresh successful.");
                }
            }
            logDebug(result.toString());
            listener.onQueryInventoryFinished(result, inv);
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        logDebug("Consuming " + purchase.getSku());
        mMainHandler.post(() -> {
            IabResult result;
            synchronized (IabHelper.class) {
                Purchase owned = sOwned.get(purchase.getSku());
                if (owned != null && owned.getToken().equals(purchase.getToken())) {
                    sOwned.remove(purchase.getSku());
                    result = new IabResult(0, "Successful consume of sku " + purchase.getSku());
                } else {
                    result = new IabResult(8, "Item not owned: " + purchase.getSku());
                }
            }
            logDebug(result.toString());
            listener.onConsumeFinished(purchase, result);
        });
    }

    private void logDebug(String msg) {
        if (mDebugLog)
            Log.d(mDebugTag, msg);
    }

    private static synchronized int getSetupResponse() {
        return sSetupResponse;
    }

    /** A purchase with a fresh token; its signature is a digest of its JSON (no key is made). */
    private static Purchase newPurchase(String sku, String payload) {
        try {
            JSONObject o = new JSONObject();
            o.put("productId", sku);
            o.put("purchaseToken", UUID.randomUUID().toString());
            o.put("purchaseTime", System.currentTimeMillis());
            o.put("purchaseState", 0);
            o.put("developerPayload", payload);
            String json = o.toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(json, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Test-facing: what the store decides ----

    /** The response setup answers (0, the default, is success). */
    public static synchronized void setSetupResponse(int response) {
        sSetupResponse = response;
    }

    /** The response inventory queries answer (0, the default, is success). */
    public static synchronized void setInventoryResponse(int response) {
        sInventoryResponse = response;
    }

    /**
     * How buying sku ends: 0 pays and makes it owned, its payload being payload or, when null, the
     * one sent; any other code fails with that response. Unset skus answer -1005 (user cancelled).
     */
    public static synchronized void setPurchaseOutcome(String sku, int response, String payload) {
        sOutcomes.put(sku, response);
        if (payload != null)
            sPayloads.put(sku, payload);
        else
            sPayloads.remove(sku);
    }

    /** Makes sku owned (empty payload) and returns its purchase. */
    public static synchronized Purchase addOwnedPurchase(String sku) {
        Purchase p = newPurchase(sku, "");
        sOwned.put(sku, p);
        return p;
    }

    public static synchronized List<Purchase> getOwnedPurchases() {
        return new ArrayList<Purchase>(sOwned.values());
    }

    public static synchronized void addSkuDetails(String sku, String title, String description, String price) {
        sCatalogue.put(sku, new SkuDetails(title, description, price));
    }

    /** Back to an empty store: nothing owned, empty catalogue, no outcomes, setup and queries succeed. */
    public static synchronized void reset() {
        sOwned.clear();
        sCatalogue.clear();
        sOutcomes.clear();
        sPayloads.clear();
        sSetupResponse = 0;
        sInventoryResponse = 0;
    }
}

/*
 * Connects the engine's in-app purchase interface to the IabHelper billing helper, running
 * requests one at a time. A public request starts at once only if a helper exists and no request
 * is in progress; otherwise it is stored in a pending slot, one slot per request kind. When
 * billing setup or a request callback finishes, performPendingRequests starts the stored requests,
 * or failPendingRequests reports them as failed if no helper is left. Each request is posted to
 * the UI thread. Its listener clears mRequestInProgress and reports through NativeInterfaceHelper,
 * using transactions built from the purchase token and a JSON receipt.
 */
package com.lanmenix.RSEngine.GooglePlay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.trivialdrivesample.util.IabHelper;
import com.android.trivialdrivesample.util.IabResult;
import com.android.trivialdrivesample.util.Inventory;
import com.android.trivialdrivesample.util.Purchase;
import com.android.trivialdrivesample.util.SkuDetails;
import com.lanmenix.RSEngine.IInAppPurchase;
import com.lanmenix.RSEngine.InAppPurchaseTransaction;
import com.lanmenix.RSEngine.NativeInterfaceHelper;
import com.lanmenix.RSEngine.RSEngineInAppProductInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayInAppPurchase implements IInAppPurchase {
    private static String TAG = GooglePlayInAppPurchase.class.getSimpleName();

    // The helper object
	private IabHelper mHelper;
    private Context context;
    /**
     * Only read when getHelper creates a new IabHelper, so changing it later does not affect a
     * helper that already exists.
     */
    private String publicKeyBase64;

    public GooglePlayInAppPurchase(Context _ctx) {
        context = _ctx;
        publicKeyBase64 = null;
    }

    //call from java!
    public void initGooglePlayPurchases0(String publicKey) {
        // Replaces any earlier value and must run before initGooglePlayPurchases1, which appends
        // to what is set here.
        publicKeyBase64 = publicKey;
    }

    //call from java!
    public void initGooglePlayPurchases1(String publicKey) {
        // Appends to the value from initGooglePlayPurchases0. createInAppPurchases passes an empty
        // string first and then the whole key, so the result is exactly the key.
        publicKeyBase64 += publicKey;
    }

    @Override
    public void destroy() {
        // Only drops the reference. The next public request goes through getHelper, which builds a
        // new helper and sets it up again.
        mHelper = null;
    }

    @Override
    public void onResume() {

    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when no helper exists; otherwise the helper's own answer is returned.
        boolean handled = false;
        if(mHelper != null) {
            handled = mHelper.handleActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    private boolean mRequestInProgress = false; //This may be updated from different threads (callbacks).

    /**
     * Pending slots hold at most one request of each kind, so a later call of the same kind
     * replaces the earlier one. For example, makePurchase("a") and then makePurchase("b") while
     * busy leaves only "b" pending.
     */
    private boolean mRestorePurchasesPending = false;
    private String mMakePurchasePending = null;
    private String mConsumePurchasePending = null;
    private String mRequestAvailableProductsPending = null;
    /**
     * SKU list of the latest products request. It is kept in a field because the query listener
     * reads it when the results arrive.
     */
    private ArrayList<String> mRequestAvailableProductsSkus = null;

    @Override
    public void makePurchase(String productId) {
        // On the first call ever, getHelper returns null while it creates the helper. That first
        // request is therefore queued and later started from the setup listener.
        IabHelper helper = getHelper();

        if(helper != null && !mRequestInProgress)
            performPurchaseRequest(helper, productId);
        else
            mMakePurchasePending = productId;
    }

    @Override
    public void restorePurchases() {
        IabHelper helper = getHelper();

        if(helper != null && !mRequestInProgress)
            performRestorePurchasesRequest(helper);
        else
            mRestorePurchasesPending = true;
    }

    @Override
    public void consumePurchase(String productId) {
        IabHelper helper = getHelper();
        if(helper != null && !mRequestInProgress)
            performConsumeRequest(helper, productId);
        else
            mConsumePurchasePending = productId;

    }

    @Override
    public void simulatorMode() {
        Log.i(TAG, "No in app purchase simulator for Google Play");
    }

    @Override
    public void requestAvailableProducts(String productList) {
        IabHelper helper = getHelper();
        if(helper != null && !mRequestInProgress)
            performRequestAvailableProducts(helper, productList);
        else
            mRequestAvailableProductsPending = productList;
    }


    private IabHelper getHelper() {
        // The field is read before the helper is created, so the call that creates it returns
        // null. The caller then queues its request, and the setup listener starts it once billing
        // is ready.
        IabHelper helper = mHelper;

        if(mHelper == null) {
            mHelper = new IabHelper(context, publicKeyBase64);
            mHelper.enableDebugLogging(true, "INAPP");

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.d(TAG, "Problem setting up In-app Billing: " + result);
                        try {
                            // On failed setup the helper is disposed and cleared. Queued requests
                            // are then reported as failed, and the next public call creates a
                            // fresh helper.
                            mHelper.dispose();
                            mHelper = null;
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        //report about all failed requests with no result
                        failPendingRequests();
                    }
                    else {
                        // Hooray, IAB is fully set up!
                        Log.d(TAG, "In-app Billing was successfully set up!");
                        //perform pending requests
                        performPendingRequests();
                    }
                }
            });
        }


        return helper;
    }

    private void performPurchaseRequest(IabHelper helper, String productId) {

        // Final copies so the anonymous listener can capture them.
        final String productId2 = productId;
        final IabHelper helper2 = helper;
        // Callback for when a purchase is finished
        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                String currentProductId;
                String currentTransactionId;
                String currentTransactionReceipt;

                // Cleared first so requests started from the branches below, including
                // performPendingRequests, are not queued again.
                mRequestInProgress = false;

                if (result.isFailure()) {
                    // Handle error
                    Log.d(TAG, "Error purchasing: " + result);
                    // Response -1005 is reported to the engine as a cancellation rather than a
                    // failure, and no failure callback follows.
                    if(result.getResponse() == -1005) {
                        NativeInterfaceHelper.onPurchaseCancelled(productId2);
                        performPendingRequests();
                    }
                    else {
                        if(result.getResponse() == 7) { // already purchased
                            //query inventory to restore previous purchase
                            try {
                                // Looks up the existing purchase in the inventory and reports it
                                // as restored, or as failed if the query fails or the product is
                                // not found.
                                helper2.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                                    @Override
                                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                        if (result.isFailure()) {
                                            NativeInterfaceHelper.onPurchaseFailed(productId2, result.getMessage());
                                        } else {
                                            Purchase purchase = inv.getPurchase(productId2);
                                            if(purchase != null) {
                                                String currentProductId = purchase.getSku();
                                                String currentTransactionId = CreateTransactionId(purchase);
                                                String currentTransactionReceipt = CreateTransactionReceipt(purchase);
                                                NativeInterfaceHelper.onPurchaseRestored(new InAppPurchaseTransaction(currentProductId, currentTransactionId, currentTransactionReceipt));
                                            }
                                            else {
                                                NativeInterfaceHelper.onPurchaseFailed(productId2, "Restored item info not found!");
                                            }
                                        }
                                        // Runs for every outcome of the inventory query, so queued
                                        // requests still start.
                                        performPendingRequests();
                                    }
                                });

                            }
                            catch (Exception ex) {
                                Log.d(TAG, "performPurchaseRequest/queryInventoryAsync exception: " + ex.getMessage());
                                NativeInterfaceHelper.onPurchaseFailed(productId2, ex.getMessage());
                                performPendingRequests();
                            }
                        }
                        else {
                            NativeInterfaceHelper.onPurchaseFailed(productId2, result.getMessage());
                            performPendingRequests();
                        }
                    }
                }
                else {
                    // The id and receipt are built before the payload check so the fraud report
                    // can include the transaction id.
                    currentProductId = purchase.getSku();
                    currentTransactionId = CreateTransactionId(purchase);
                    currentTransactionReceipt = CreateTransactionReceipt(purchase);
                    // Compare payloads
                    if (mDeveloperPayload != null && mDeveloperPayload.compareTo(purchase.getDeveloperPayload()) == 0) {
                        NativeInterfaceHelper.onPurchaseSucceded(new InAppPurchaseTransaction(currentProductId, currentTransactionId, currentTransactionReceipt));
                    }
                    else {
                        // Handle fraud condition
                        NativeInterfaceHelper.onPurchaseFraud(currentProductId, currentTransactionId);
                        NativeInterfaceHelper.onPurchaseFailed(currentProductId, "Internal error");
                    }
                    performPendingRequests();
                }
            }
        };

        //Run request on the UI thread.
        mRequestInProgress = true;
        // A fresh random payload for each purchase, passed to launchPurchaseFlow and compared in
        // the listener. It lives in a field, so launching another purchase replaces it.
        mDeveloperPayload = UUID.randomUUID().toString();
        final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListenerF = mPurchaseFinishedListener;
        final String productIdF = productId;
        final IabHelper helperF = helper;

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final int RC_REQUEST = 1001; // (arbitrary) request code for the purchase flow
                    helperF.launchPurchaseFlow((Activity)context, productIdF, RC_REQUEST, mPurchaseFinishedListenerF, mDeveloperPayload);
                }
                catch (Exception ex) {
                    Log.d(TAG, "Purchase exception: " + ex.getMessage() + " caused by: " + ex.getCause());
                }
            }
        });
    }

    private void performRestorePurchasesRequest(IabHelper helper) {
        final IabHelper helperF = helper;
        //Callback when loadin inventory is finished
        IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                // Cleared before reporting so performPendingRequests can start the next request.
                mRequestInProgress = false;
                if (result.isFailure()) {
                    //something went wrong
                    NativeInterfaceHelper.onRestoreInventoryFailed(result.getMessage());
                    performPendingRequests();
                    return;
                }
                else {
                    // Each owned purchase becomes one transaction. A query with no purchases is
                    // still reported as a restored inventory, with an empty list.
                    List<Purchase> purchases = inventory.getAllPurchases();
                    ArrayList<InAppPurchaseTransaction> inv = new ArrayList<InAppPurchaseTransaction>();
                    for (Purchase p : purchases) {
                        String currentProductId = p.getSku();
                        String currentTransactionId = CreateTransactionId(p);
                        String currentTransactionReceipt = CreateTransactionReceipt(p);
                        inv.add(new InAppPurchaseTransaction(currentProductId, currentTransactionId, currentTransactionReceipt));
                    }
                    NativeInterfaceHelper.onInventoryRestored(inv);
                    performPendingRequests();
                }

            }
        };

        final IabHelper.QueryInventoryFinishedListener mQueryFinishedListenerF = mQueryFinishedListener;
        mRequestInProgress = true;
        //Run request on the UI thread.
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    helperF.queryInventoryAsync(mQueryFinishedListenerF);
                }
                catch (Exception ex) {
                    Log.d(TAG, "RestorePurchases exception: " + ex.getMessage() + " caused by: " + ex.getCause());
                }
            }
        });
    }

    private void performConsumeRequest(IabHelper helper, String productId) {
        final IabHelper helperF = helper;
        final String productId2 = productId;
        //Callback when loadin inventory is finished
        IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                // Cleared after the inventory step. It is set again just before the consume call,
                // so the two-step consume holds the request flag for both steps.
                mRequestInProgress = false;
                if (result.isFailure()) {
                    //something went wrong
                    NativeInterfaceHelper.onPurchaseFailed(productId2, result.getMessage());
                    performPendingRequests();
                    return;
                }
                else {
                    // The consume needs the Purchase object from the inventory, which is why the
                    // inventory is queried first. If the product is not owned, the request fails
                    // with a message and pending requests continue.
                    Purchase purchase = inventory.getPurchase(productId2);
                    if(purchase != null) {
                        //purchase found, issue consume command
                        // Callback for when a consume is finished
                        IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
                            @Override
                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                // Cleared when the consume finishes, whatever its result.
                                mRequestInProgress = false;
                                String currentProductId = purchase.getSku();
                                if(result.isFailure()) {
                                    // Handle error
                                    NativeInterfaceHelper.onPurchaseFailed(currentProductId, result.getMessage());
                                    performPendingRequests();
                                }
                                else {
                                    String currentTransactionId = CreateTransactionId(purchase);
                                    String currentTransactionReceipt = CreateTransactionReceipt(purchase);
                                    NativeInterfaceHelper.onPurchaseConsumed(new InAppPurchaseTransaction(currentProductId, currentTransactionId, currentTransactionReceipt));
                                    performPendingRequests();
                                }
                            }
                        };

                        // Set again for the second step. If starting the consume throws, the flag
                        // is cleared so later calls can start right away instead of being queued.
                        mRequestInProgress = true;
                        try {
                            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        }
                        catch (Exception ex) {
                            mRequestInProgress = false;
                            Log.d(TAG, "performConsumeRequest/2 exception: " + ex.getMessage() + " caused by: " + ex.getCause());
                        }

                    }
                    else {
                        //purchase not found, error
                        NativeInterfaceHelper.onPurchaseFailed(productId2, "performConsumeRequest: purchase not owned!");
                        performPendingRequests();
                    }
                }

            }
        };
        final IabHelper.QueryInventoryFinishedListener mQueryFinishedListenerF = mQueryFinishedListener;
        mRequestInProgress = true;
        //Run request on the UI thread.
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    helperF.queryInventoryAsync(mQueryFinishedListenerF);
                }
                catch(Exception ex){
                    // Cleared if the inventory query cannot be started, so later public calls are
                    // not queued behind a request that never began.
                    mRequestInProgress = false;
                    Log.d(TAG, "performConsumeRequest/1 exception: " + ex.getMessage() + " caused by: " + ex.getCause());
                }
            }
        });
    }

    private void performRequestAvailableProducts(IabHelper helper, String productList) {

        // Splits the semicolon-separated list; for example, "coins;gems" gives the SKUs coins and
        // gems.
        String[] products = productList.split(";");
        mRequestAvailableProductsSkus = new ArrayList<String>(Arrays.asList(products));
        //Callback when loadin inventory is finished
        IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                mRequestInProgress = false;
                if (result.isFailure()) {
                    //something went wrong
                    NativeInterfaceHelper.onAvailableProductsFailed(result.getMessage(), result.getMessage());
                    performPendingRequests();
                    return;
                }
                else {
                    List<RSEngineInAppProductInfo> availableProducts = new ArrayList<RSEngineInAppProductInfo>();
                    List<String> invalidProducts = new ArrayList<String>();
                    //load all sku details regardless of their ownership.
                    for(String sku : mRequestAvailableProductsSkus) {
                        // Any exception while reading one SKU's details moves only that SKU to
                        // invalidProducts, and the loop goes on with the rest.
                        try {
                            SkuDetails details = inventory.getSkuDetails(sku);
                            RSEngineInAppProductInfo product = new RSEngineInAppProductInfo(sku);
                            product.setProductInfo(details.getTitle(), details.getDescription(), details.getPrice(), 0.f);
                            availableProducts.add(product);
                        }
                        catch (Exception ex) {
                              invalidProducts.add(sku);
                        }
                    }
                    NativeInterfaceHelper.onAvailableProductsFinished(availableProducts, invalidProducts);
                    performPendingRequests();
                }

            }
        };

        final IabHelper.QueryInventoryFinishedListener mQueryFinishedListenerF = mQueryFinishedListener;
        mRequestInProgress = true;
        final IabHelper helperF = helper;
        //Run request on the UI thread.
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The true argument asks for SKU details as well as purchases, for exactly the
                    // SKUs split from the list.
                    helperF.queryInventoryAsync(true, mRequestAvailableProductsSkus, mQueryFinishedListenerF);
                }
                catch (Exception ex) {
                    Log.d(TAG, "RequestAvailableProducts exception: " + ex.getMessage() + " caused by: " + ex.getCause());
                }
            }
        });
    }

    /**
     * Reports one failure for each filled slot. Each slot is cleared before its report, so a
     * request queued from inside that report stays pending.
     */
    private void failPendingRequests() {
        //report about all failed requests with no result
        if(mMakePurchasePending != null) {
            String product = mMakePurchasePending;
            mMakePurchasePending = null;
            NativeInterfaceHelper.onPurchaseFailed(product, "Failed to start pending transaction");
        }
        if(mRestorePurchasesPending) {
            mRestorePurchasesPending = false;
            NativeInterfaceHelper.onRestoreInventoryFailed("Failed to start pending transaction");
        }
        if(mConsumePurchasePending != null) {
            String product = mConsumePurchasePending;
            mConsumePurchasePending = null;
            NativeInterfaceHelper.onPurchaseFailed(product, "Failed to start pending transaction");
        }
        if(mRequestAvailableProductsPending != null) {
            mRequestAvailableProductsPending = null;
            NativeInterfaceHelper.onAvailableProductsFailed("failed", "Failed to start pending transaction");
        }
    }

    private void performPendingRequests() {
        // With no helper, after failed setup or destroy, nothing can run, so every queued request
        // is reported as failed.
        if(mHelper == null) {
            failPendingRequests();
            return;
        }

        // Slots are started in a fixed order: purchase, restore, consume, then products. getHelper
        // returns the existing helper here because mHelper is non-null.
        if(mMakePurchasePending != null) {
            String productId = mMakePurchasePending;
            mMakePurchasePending = null;

            performPurchaseRequest(getHelper(), productId);
        }

        if(mRestorePurchasesPending) {
            mRestorePurchasesPending = false;
            performRestorePurchasesRequest(getHelper());
        }

        if(mConsumePurchasePending != null) {
            String productId = mConsumePurchasePending;
            mConsumePurchasePending = null;

            performConsumeRequest(getHelper(), productId);
        }

        if(mRequestAvailableProductsPending != null) {
            String productList = mRequestAvailableProductsPending;
            mRequestAvailableProductsPending = null;

            performRequestAvailableProducts(getHelper(), productList);
        }

    }

    // payload sent with the current purchase and checked when it finishes
    private String mDeveloperPayload;

    /**
     * The purchase token serves as the transaction id.
     */
    private String CreateTransactionId(Purchase purchase) {
        return purchase.getToken();
    }

    /**
     * Packs the purchase's original JSON and its signature into one JSON string under two keys.
     * Returns null if building the object throws JSONException.
     */
    private String CreateTransactionReceipt(Purchase purchase) {
        String res = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("INAPP_PURCHASE_DATA", purchase.getOriginalJson());
            obj.put("INAPP_DATA_SIGNATURE", purchase.getSignature());
            res = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }
}

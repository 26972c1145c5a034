/*
 * Abstract Google Play activity that connects the engine to expansion-file downloads and in-app
 * billing, and reads the advertising id. onCreate starts a background thread that fills
 * mAdvertisingInfo. Until it is set, the advertising getters return null or false. Subclasses
 * provide the downloader service class, the notification alarm receiver, the billing key and the
 * resource setup.
 */
package com.lanmenix.RSEngine.GooglePlay;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lanmenix.RSEngine.IInAppPurchase;
import com.lanmenix.RSEngine.MainActivityBase;
import com.lanmenix.RSEngine.ResourceWizardBase;

//basic activity to design your own resource flow
public abstract class GooglePlayMainActivity extends MainActivityBase {
    private static String TAG = GooglePlayMainActivity.class.getSimpleName();

    /**
     * Volatile because the background thread writes it while the getters read it from other
     * threads.
     */
    private volatile AdvertisingIdClient.Info mAdvertisingInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only on a fresh start. When the activity is recreated with saved state, no lookup
        // runs and the new instance keeps null info.
        if (savedInstanceState == null) {
            //obtain advertising info in the background
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
                        // If Play Services is unavailable, the info is left null.
                        if (result != ConnectionResult.SUCCESS) {
                        }
                        else {
                            mAdvertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(GooglePlayMainActivity.this);
                        }
                    }
                    catch (Exception e) {
                        Log.w(TAG, "getAdvertisingIdInfo exception occured");
                        mAdvertisingInfo = null; //just in case
                    }
                }
            }).start();

        }
    }

    @Override
    public ResourceWizardBase createResourceWizard(Activity activity) {
        GooglePlayResourceWizard rwiz = new GooglePlayResourceWizard();
        rwiz.init(getGameDownloaderServiceClass());
        return rwiz;
    }

    @Override
    public IInAppPurchase createInAppPurchases(Activity activity) {
        // A null key disables billing: the method returns null instead of a purchase object.
        String IAPKey = getGPLicenceKey();
        GooglePlayInAppPurchase purchase = null;
        if(IAPKey != null) {
            purchase = new GooglePlayInAppPurchase(this);
            // The empty first part makes the second call's append produce exactly the key.
            purchase.initGooglePlayPurchases0("");
            purchase.initGooglePlayPurchases1(IAPKey);
        }
        return purchase;
    }

    @Override
    public String getAdvertisingId() {
        return mAdvertisingInfo != null ? mAdvertisingInfo.getId() : null;
    }

    @Override
    public boolean getAdvertisingTrackingLimited() {
        return mAdvertisingInfo != null ? mAdvertisingInfo.isLimitAdTrackingEnabled() : false;
    }

    public abstract Class<?> getGameDownloaderServiceClass();

    @Override
    public abstract Class<?> getGameNotificationAlarmReceiverClass();

    //return null to disable in-app purchases
    public abstract String getGPLicenceKey();

    public abstract void setupResources(GooglePlayResourceWizard resourceWizard);
}

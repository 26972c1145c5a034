package com.lanmenix.RSUtils;

import android.app.Activity;
import android.util.Log;

import com.fiksu.asotracking.FiksuTrackingManager;

/**
 * Forwards Fiksu conversion tracking calls. The calls use the activity saved by onCreate, which is
 * null before onCreate and after onDestroy.
 */
public class RSUtilsFiksu implements IRSUtilsManagedService {
    private static final String TAG = RSUtilsFiksu.class.getSimpleName();
    Activity mRefActivity;
    boolean mInitialized = false;
    
    // Fiksu Bridge -------------------------------------------------------------------
    /**
     * This method is used to indicate that your user has completed a tracked
     * registration conversion event.
     * 
     * @param eventNumber The event number for some registration (1,2, or 3).
     */
    public void uploadRegistration(int eventNumber) {
        try {
            FiksuTrackingManager.RegistrationEvent registrationEvent = null;
            
            // Maps 1 to 3 onto the SDK's registration events. Any other number is logged and
            // nothing is uploaded.
            switch (eventNumber) {
            case 1:
                registrationEvent = FiksuTrackingManager.RegistrationEvent.EVENT1;
                break;
            case 2:
                registrationEvent = FiksuTrackingManager.RegistrationEvent.EVENT2;
                break;
            case 3:
                registrationEvent = FiksuTrackingManager.RegistrationEvent.EVENT3;
                break;
            default:
                Log.e(TAG, String.format("uploadRegistration: Invalid event number %d", eventNumber));
                return;
            }
            
            FiksuTrackingManager.uploadRegistration(
                    mRefActivity, 
                    registrationEvent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * This method is used to indicate that your user has completed a tracked
     * purchase conversion event.
     * 
     * @param eventNumber The event number for some purchase goal (1 to 5).
     * @param price The price of the purchase
     * @param currency The local currency code for the purchase (3 letter code)
     */
    public void uploadPurchase(int eventNumber, double price, String currency) {
        try {
            FiksuTrackingManager.PurchaseEvent purchaseEvent = null;
            
            // Maps 1 to 5 onto the SDK's purchase events. For example, 6 is logged as invalid and
            // nothing is uploaded.
            switch (eventNumber) {
            case 1:
                purchaseEvent = FiksuTrackingManager.PurchaseEvent.EVENT1;
                break;
            case 2:
                purchaseEvent = FiksuTrackingManager.PurchaseEvent.EVENT2;
                break;
            case 3:
                purchaseEvent = FiksuTrackingManager.PurchaseEvent.EVENT3;
                break;
            case 4:
                purchaseEvent = FiksuTrackingManager.PurchaseEvent.EVENT4;
                break;
            case 5:
                purchaseEvent = FiksuTrackingManager.PurchaseEvent.EVENT5;
                break;
            default:
                Log.e(TAG, String.format("uploadPurchase: Invalid event number %d", eventNumber));
                return;
            }
            
            // Price and currency are passed through unchecked.
            FiksuTrackingManager.uploadPurchase(
                    mRefActivity,
                    purchaseEvent,
                    price,
                    currency);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Uploads a custom event that carries no information about the user action.
     */
    public void uploadCustom() {
        try {
            FiksuTrackingManager.uploadCustomEvent(mRefActivity);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the client id to track with.
     * 
     * @param clientId The client id to track with
     */
    public void setClientId(String clientId) {
        try {
            FiksuTrackingManager.setClientId(
                    mRefActivity, 
                    clientId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ManagedService Interface Conformance --------------------------------------------------------
    @Override
    public void onCreate(Activity activity) {
        mRefActivity = activity;
        // The flag is set before initialize, so initialization is attempted at most once even if
        // it throws.
        if (!mInitialized) {
            mInitialized = true;
            // Initialization takes the Application rather than the activity, so it outlives a
            // single activity.
            FiksuTrackingManager.initialize(activity.getApplication());
        }
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
        mRefActivity = null;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}

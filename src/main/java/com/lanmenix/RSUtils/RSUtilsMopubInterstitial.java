/*
 * Stores an identifier and a test flag and tracks the host Activity between onCreate and
 * onDestroy. LoadAd and ShowAd only write a log line and never touch the Activity, so they can be
 * called at any point in the lifecycle.
 */
package com.lanmenix.RSUtils;

import android.app.Activity;
import android.util.Log;

public class RSUtilsMopubInterstitial implements IRSUtilsManagedService {
    private static String TAG = RSUtilsMopubInterstitial.class.getSimpleName();
    private String mIdentifier;
    private boolean mIsForTesting;
    private Activity mRefActivity;
    
    public RSUtilsMopubInterstitial(String identifier, boolean isForTesting) {
    	mIdentifier = identifier;
    	mIsForTesting = isForTesting;
    }
    
    public void LoadAd() {
    	Log.i(TAG, String.format("LoadAd")); 
    }
    
    public void ShowAd() {
    	Log.i(TAG, String.format("ShowAd")); 
    }
    
    @Override
    public void onCreate(Activity activity) {
        // Save our activity
        mRefActivity = activity;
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
        // Empty out our reference
        mRefActivity = null;
    }

    @Override
    public boolean onBackPressed() {
	return false;
    }
    
	// Native Callback
	protected static native void nativeCallback(String eventId);
}

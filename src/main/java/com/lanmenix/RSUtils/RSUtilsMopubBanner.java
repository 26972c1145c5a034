/*
 * Holds banner settings and a started flag that StartAd and StopAd toggle. presentAd only logs,
 * and only while the flag is set. The size queries return a fixed 100. The pixel/dp helpers read
 * display metrics through the application context stored in onCreate, so they need onCreate to
 * have run. onDestroy clears the Activity but leaves that context in place.
 */
package com.lanmenix.RSUtils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

public class RSUtilsMopubBanner implements IRSUtilsManagedService {
    private static String TAG = RSUtilsMopubBanner.class.getSimpleName();
    private static String OpenGLLayoutTag = "com.lanmenix.RSEngine.GameViewFragment-LAYOUT_TAG";
    private static String MopubBannerTag = "MopubBannerTag";
    private String mIdentifier;
    private boolean mIsForTesting;
    private boolean mIsStarted;
    private Context mApplicationContext;
    private Activity mRefActivity;
    
    public RSUtilsMopubBanner(String identifier, boolean isForTesting) {
    	mIdentifier = identifier;
    	mIsForTesting = isForTesting;
    	mIsStarted = false;
    }
    
    public void StartAd() {
    	mIsStarted = true;
    	Log.i(TAG, String.format("StartAd"));
    }

    public void StopAd() {
    	mIsStarted = false;
    	Log.i(TAG, String.format("StopAd"));
    }
 
    public int GetBannerWidth() {
    	return 100;
    }

    public int GetBannerHeight() {
    	return 100;
    }

    private View findView(String tag) {
    	// Returns null for every tag, so callers must handle null.
    	return null;
    }
    
    public void presentAd(int x, int y) {
    	if (mIsStarted) {
        	Log.i(TAG, String.format("presentAd"));
    	}
    }

    /**
     * Divides by xdpi/160 (DENSITY_DEFAULT), which uses the horizontal physical dpi rather than
     * the logical density; with xdpi 320 the factor is 2, so 100 px becomes 50 dp.
     */
    private float convertPxToDp(float px){
    	Resources res = mApplicationContext.getResources();
    	DisplayMetrics metrics = res.getDisplayMetrics();
    	return (px / (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    private float convertDpToPx(float dp){
    	Resources res = mApplicationContext.getResources();
    	DisplayMetrics metrics = res.getDisplayMetrics();
    	// Inverse of convertPxToDp: with xdpi 320, 50 dp gives 2 × 50 = 100 px.
    	return (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT * dp);
    }
    
    
    @Override
    public void onCreate(Activity activity) {
        // Save our activity
        mRefActivity = activity;
    	// Kept for the conversion helpers; onDestroy does not clear it.
    	mApplicationContext = activity.getApplicationContext();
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
	protected static native void nativeBannerOnPresentAd();
}

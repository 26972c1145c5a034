package com.lanmenix.RSUtils;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

/**
 * Bridges the Chartboost SDK to the managed-service lifecycle and forwards every delegate callback
 * to native code through onChartboostEvent.
 */
public class RSUtilsChartboost implements IRSUtilsManagedService {
    private static String TAG = RSUtilsChartboost.class.getSimpleName();
	private String mAppId;
	private String mAppSignature;
    private boolean mInitialized;
    private Activity mRefActivity;
    private RSUtilsChartboostDelegate mDelegate;

    /**********************************************************************
     * RSUtilsChartboost constructor
     * 
     * @param appId The Chartboost App Identifier
     * @param appSignature The Chartboost App Signature
     */
    public RSUtilsChartboost(String appId, String appSignature) {
        mAppId = appId;
        mAppSignature = appSignature;
        mInitialized = false;
    }
    
    // ManagedService Interface Conformance --------------------------------------------------------
    @Override
    public void onCreate(Activity activity) {
        mRefActivity = activity;
		// Only the first onCreate starts the SDK and installs the delegate, so a recreated
		// activity only refreshes mRefActivity. The same delegate instance stays registered for
		// the life of this object.
		if (!mInitialized) { 
			Chartboost.startWithAppId(activity,mAppId, mAppSignature);
            mDelegate = new RSUtilsChartboostDelegate();
			Chartboost.setDelegate(mDelegate);
            mInitialized = true;
		}
    }

    @Override
    public void onStart(Activity activity) {
		// Each lifecycle call is passed straight to the SDK with the current activity, whether or
		// not onCreate has run yet.
		Chartboost.onStart(activity);
    }

    @Override
    public void onResume(Activity activity) {
		Chartboost.onResume(activity);
    }

    @Override
    public void onPause(Activity activity) {
		Chartboost.onPause(activity);
    }

    @Override
    public void onStop(Activity activity) {
		Chartboost.onStop(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
		// Clearing the reference leaves the UI-thread bridge methods below with no activity until
		// the next onCreate. Calling them in that window throws inside the try and is only
		// printed.
		Chartboost.onDestroy(activity);
        mRefActivity = null;
    }

    @Override
    public boolean onBackPressed() {
		// Returns whatever the SDK reports, so the caller can tell whether the SDK consumed the
		// back press.
		return Chartboost.onBackPressed();
    }
    
    // Chartboost SDK Bridge -----------------------------------------------------------------------
    
    /**********************************************************************
     * Begins caching an Interstitial on the UI thread. Caching is the process of
     * retrieving an interstitial prior to showing it.
     * Passing in null will assume a location of "Default".
     * 
     * @param loc Optional, the name of the location to use.
     **********************************************************************
     */
    public void cacheInterstitial(final String loc) {
        // The SDK call runs on the UI thread. The catch covers only the posting step, because the
        // Runnable runs later and its exceptions escape this block.
        try {
            mRefActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // A null location is mapped to "Default" inside the Runnable, so the log line
                    // shows the location actually used.
                    String location = loc;
                    if (location == null)
                        location = "Default";
                    Chartboost.cacheInterstitial(location);
                    Log.i(TAG,"RSUtilsChartboost.cacheInterstitial("+location+")");
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**********************************************************************
     * Returns true if there is a currently cached Interstitial available for the specified location. 
     * Passing in null will assume a location of "Default".
     * 
     * @param loc Optional, the name of the location to use.
     **********************************************************************
     */
    public boolean hasInterstitial(final String loc) {
        // Runs on the calling thread, unlike the cache and show methods, and needs no activity
        // reference.
        String location = loc;
        if (location == null)
            location = "Default";
        Log.i(TAG,"RSUtilsChartboost.hasInterstitial("+location+")");
        // For example, hasInterstitial(null) queries the "Default" location, the same one
        // cacheInterstitial(null) filled.
        return Chartboost.hasInterstitial(location);
    }
    
    /**********************************************************************
     * Shows an Interstitial for the passed in location on the UI thread.
     * Passing in null will assume a location of "Default".
     * 
     * @param loc Optional, the name of the location to use.
     **********************************************************************
     */
    public void showInterstitial(final String loc) {
        try {
            // Showing needs the activity set by onCreate, and the call is posted rather than run
            // inline.
            mRefActivity.runOnUiThread(new Runnable() {
                public void run() {
                    String location = loc;
                    if (location == null)
                        location = "Default";
                    Chartboost.showInterstitial(location);
                    Log.i(TAG,"RSUtilsChartboost.showInterstitial("+location+")");
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**********************************************************************
     * Begins caching the More Apps on the UI thread. Caching is the process of
     * retrieving the More Apps prior to their presentation to the user.
     * Passing in null will assume a location of "Default".
     * 
     * @param loc Optional, the name of the location to use.
     **********************************************************************
     */
    public void cacheMoreApps(final String loc) {
        try {
            mRefActivity.runOnUiThread(new Runnable() {
                public void run() {
                    String location = loc;
                    if (location == null)
                        location = "Default";
                    Chartboost.cacheMoreApps(location);
                    Log.i(TAG,"RSUtilsChartboost.cacheMoreApps("+location+")");
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**********************************************************************
     * Returns true if there are More Apps available for the specified location.
     * Passing in null will assume a location of "Default".
     * 
     * @param loc Optional, the name of the location to use.
     **********************************************************************
     */
    public boolean hasMoreApps(final String loc) {
        // Runs on the calling thread and falls back to "Default" the same way as hasInterstitial.
        String location = loc;
        if (location == null)
            location = "Default";
        Log.i(TAG,"RSUtilsChartboost.hasMoreApps("+location+")");
        return Chartboost.hasMoreApps(location);
    }
    
    /**********************************************************************
     * Shows the More Apps for the passed in location on the UI thread.
     * Passing in null will assume a location of "Default".
     * 
     * @param loc Optional, the name of the location to use.
     **********************************************************************
     */
    public void showMoreApps(final String loc) {
        try {
            mRefActivity.runOnUiThread(new Runnable() {
                public void run() {
                    String location = loc;
                    if (location == null)
                        location = "Default";
                    Chartboost.showMoreApps(location);
                    Log.i(TAG,"RSUtilsChartboost.showMoreApps("+location+")");
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**********************************************************************
     * Begins caching a Rewarded Video on the UI thread. Caching is the process of
     * retrieving one video prior to it being shown.
     * Passing in null will assume a location of "Default".
     * 
     * @param loc Optional, the name of the location to use.
     **********************************************************************
     */
    public void cacheRewardedVideo(final String loc) {
        try {
            mRefActivity.runOnUiThread(new Runnable() {
                public void run() {
                    String location = loc;
                    if (location == null)
                        location = "Default";
                    Chartboost.cacheRewardedVideo(location);
                    Log.i(TAG,"RSUtilsChartboost.cacheRewardedVideo("+location+")");
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**********************************************************************
     * Returns true if there is a Rewarded Video cached for the specified location.
     * Passing in null will assume a location of "Default".
     * 
     * @param loc Optional, the name of the location to use.
     **********************************************************************
     */
    public boolean hasRewardedVideo(final String loc) {
        // Runs on the calling thread and falls back to "Default" the same way as the other query
        // methods.
        String location = loc;
        if (location == null)
            location = "Default";
        Log.i(TAG,"RSUtilsChartboost.hasRewardedVideo("+location+")");
        return Chartboost.hasRewardedVideo(location);
    }
    
    /**********************************************************************
     * Shows a Rewarded Video for the passed in location on the UI thread.
     * Passing in null will assume a location of "Default".
     * 
     * @param loc Optional, the name of the location to use.
     **********************************************************************
     */
    public void showRewardedVideo(final String loc) {
        try {
            mRefActivity.runOnUiThread(new Runnable() {
                public void run() {
                    String location = loc;
                    if (location == null)
                        location = "Default";
                    Chartboost.showRewardedVideo(location);
                    Log.i(TAG,"RSUtilsChartboost.showRewardedVideo("+location+")");
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    
    /**********************************************************************
     * RSUtilsChartboostDelegate - Chartboost Ad Network Event Delegate
     **********************************************************************
     */
    private class RSUtilsChartboostDelegate extends ChartboostDelegate {
		// Chartboost Delegate Callback Identifiers
		// Interstitial
		private final int Chartboost_didDisplayInterstitial      = 1;
		private final int Chartboost_didCacheInterstitial        = 2;
		private final int Chartboost_didFailToLoadInterstitial   = 3;
		private final int Chartboost_didDismissInterstitial      = 4;
		// MoreApps
		private final int Chartboost_didDisplayMoreApps          = 11;
		private final int Chartboost_didCacheMoreApps            = 12;
		private final int Chartboost_didFailToLoadMoreApps       = 13;
		private final int Chartboost_didDismissMoreApps          = 14;
		// RewardedVideo
		private final int Chartboost_didDisplayRewardedVideo     = 21;
		private final int Chartboost_didCacheRewardedVideo       = 22;
		private final int Chartboost_didFailToLoadRewardedVideo  = 23;
		private final int Chartboost_didCompleteRewardedVideo    = 24;
		private final int Chartboost_didDismissRewardedVideo     = 25;
	    @Override
	    public void didDisplayInterstitial(String location) {
			onChartboostEvent(Chartboost_didDisplayInterstitial, location, null, 0);
	    }
	    @Override
	    public void didCacheInterstitial(String location) {
			onChartboostEvent(Chartboost_didCacheInterstitial, location, null, 0);	

	    }
	    @Override
	    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
			// Failures pass the error's text form. The other events pass null for the error and 0
			// for the reward.
			onChartboostEvent(Chartboost_didFailToLoadInterstitial, location, error.toString(), 0);	
	    }
	    @Override
	    public void didDismissInterstitial(String location) {
			onChartboostEvent(Chartboost_didDismissInterstitial, location, null, 0);	
	    }
	    @Override
	    public void didDisplayMoreApps(String location) {
			onChartboostEvent(Chartboost_didDisplayMoreApps, location, null, 0);	
	    }
	    @Override
	    public void didCacheMoreApps(String location) {
			onChartboostEvent(Chartboost_didCacheMoreApps, location, null, 0);		
	    }
	    @Override
	    public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {
			onChartboostEvent(Chartboost_didFailToLoadMoreApps, location, error.toString(), 0);	
	    }
	    @Override
	    public void didDismissMoreApps(String location) {
			onChartboostEvent(Chartboost_didDismissMoreApps, location, null, 0);	
	    }
	    @Override
	    public void didDisplayRewardedVideo(String location) {
			onChartboostEvent(Chartboost_didDisplayRewardedVideo, location, null, 0);	
	    }
	    @Override
	    public void didCacheRewardedVideo(String location) {
			onChartboostEvent(Chartboost_didCacheRewardedVideo, location, null, 0);		
	    }
	    @Override
	    public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
			onChartboostEvent(Chartboost_didFailToLoadRewardedVideo, location, error.toString(), 0);
	    }
	    @Override
	    public void didCompleteRewardedVideo(String location, int reward) {
			// Only this event carries a nonzero reward amount. For example, a reward of 10 arrives
			// at native code as onChartboostEvent(24, location, null, 10).
			onChartboostEvent(Chartboost_didCompleteRewardedVideo, location, null, reward);	
	    }
	    @Override
	    public void didDismissRewardedVideo(String location) {
			onChartboostEvent(Chartboost_didDismissRewardedVideo, location, null, 0);		
	    }
	}
	

	/** 
	 * Forwards Chartboost delegate events to native code.
	 */
	public native void onChartboostEvent(int eventId, String location, String error, int reward);
	
	

}

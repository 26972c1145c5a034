/*
 * Drives a cross-promotion interstitial for a host Activity and mirrors each stage to native code.
 * onCreate must run first: it stores the Activity and initializes the SDK, and Cache and Present
 * post their SDK calls to that Activity's UI thread. Cache switches mCanCache off once requesting
 * starts, and a failed load switches it back on and calls Cache again, so requests restart after
 * every failure. Each native event is sent from its own short-lived thread, so the order in which
 * native code receives events is not fixed.
 */
package com.lanmenix.RSUtils;

import android.app.Activity;
import android.util.Log;

import com.bradero.crosspromotion.CrossPromotion;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdView;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdViewListener;

import java.util.Map;

/**
 * Wraps BradeRo cross-promotion interstitials. Each step is also reported to native code as a
 * string event id.
 */
public class RSUtilsBradeRoPromotion implements IRSUtilsManagedService, InterstitialAdViewListener {
    private static final String TAG = RSUtilsBradeRoPromotion.class.getSimpleName();
	/**
	 * Identifier handed to CrossPromotion.initialize in onCreate.
	 */
	private String mIdentifier;
    private Activity mRefActivity;
	/**
	 * Shared by Cache and onInterstitialAdFail; true means a new request may start.
	 */
	private boolean mCanCache = true;
    
    public RSUtilsBradeRoPromotion(String identifier) {
    	mIdentifier = identifier;
    }

    public void Cache() {
    	Log.i("RSUtilsBradeRoPromotion","Cache" );
    	
    	// While a request is running, repeated calls return here and send no "cache" event.
    	if (!mCanCache) {
    		Log.i("RSUtilsBradeRoPromotion", "Already cacheing...");
    		return;
    	}

    	// Callback
    	new Thread(new Runnable() {
            public void run() {
	               // Sent before the request is posted, so native code gets "cache" even if the
	               // UI-thread call later throws.
	               nativeCallback("cache");
                }
                }).start();    	
    	
    	try {
    		// If mRefActivity is null (before onCreate or after onDestroy), the exception is
    		// caught below and no request starts, though "cache" was already sent.
    		mRefActivity.runOnUiThread(new Runnable() {
    			public void run() {
    				try {
    					CrossPromotion.instance().startRequestingInterstitials(RSUtilsBradeRoPromotion.this);
    					// Cleared only after the request call returns, so a throwing request
    					// leaves caching allowed for the next call.
    					mCanCache = false;
    				} 
    				catch (Exception ex) {
    					ex.printStackTrace();
    				}
    			}});
    	}
    	catch (Exception ex) {
   					ex.printStackTrace();
   				}
    	
    }
    
    public void Present() {
    	Log.i(TAG, "Present");
    	
    	// Callback
    	new Thread(new Runnable() {
            public void run() {
	               nativeCallback("present");
                }
                }).start(); 
    	
    	try {
    		mRefActivity.runOnUiThread(new Runnable() {
    			public void run() {
		    		try {
		    			// Presents whatever the SDK holds; nothing here checks that an
		    			// interstitial was received first.
		    			CrossPromotion.instance().present(mRefActivity);
		    		} 
		    		catch (Exception ex) {
		    			ex.printStackTrace();
		    		}
    			}});
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
	@Override
	public void onInterstitialAdReceive(InterstitialAdView adView) {
		Log.d(TAG, "Interstitial ad received");
    	// Callback
    	new Thread(new Runnable() {
            public void run() {
	               nativeCallback("receive");
                }
                }).start(); 
	}
	
	@Override
	public void onInterstitialAdFail(InterstitialAdView adView, Throwable error) {
		Log.d(TAG, "Interstitial ad failed to receive: " + error);
    	// Callback
    	new Thread(new Runnable() {
            public void run() {
	               nativeCallback("fail");
                }
                }).start(); 
    	// Retry requesting interstitials
    	mCanCache = true;
    	// The guard is re-enabled first, or Cache would return early; each failure therefore
    	// reports "fail", then "cache", and starts a new request.
    	Cache();
	}
	
	@Override
	public void onInterstitialAdOpen(InterstitialAdView adView) {
		Log.d(TAG, "Interstitial ad opened");
    	// Callback
    	new Thread(new Runnable() {
            public void run() {
	               nativeCallback("open");
                }
                }).start(); 
	}
	
	@Override
	public void onInterstitialAdClose(InterstitialAdView adView) {
		Log.d(TAG, "Interstitial ad closed");
    	// Callback
    	new Thread(new Runnable() {
            public void run() {
	        	nativeCallback("close");
            }
        }).start();    	
	}
	
	@Override
	public void onInterstitialAdLeaveApplication(InterstitialAdView adView) {
		// Only logs; no native event is sent for this stage.
		Log.d(TAG, "Interstitial ad will leave application");
	}
	
	@Override
	public Map<String, Object> createInterstitialAdParams() {
		// No extra request parameters are supplied.
		return null;
	}
	

    // ManagedService Interface Conformance --------------------------------------------------------
    @Override
    public void onCreate(Activity activity) {
        // Save our activity
        mRefActivity = activity;
        
        try {
        	// Initialization failures are only printed, and the Activity stays stored either way.
        	CrossPromotion.initialize(activity, mIdentifier);
        }
		catch( Exception ex )
		{
		    ex.printStackTrace();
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

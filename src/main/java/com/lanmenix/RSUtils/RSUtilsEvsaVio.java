/*
 * Bridges native calls to an SDK that is set up in onCreate with the identifier and test flag.
 * Each public action posts a UI-thread runnable that does nothing unless EvsaVio.isInitialized()
 * is true. A call made before onCreate or after onDestroy hits a null Activity, and the exception
 * is only printed.
 */
package com.lanmenix.RSUtils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.evsavio.android.EvsaVio;

public class RSUtilsEvsaVio implements IRSUtilsManagedService {
    private static String TAG = RSUtilsEvsaVio.class.getSimpleName();
    private Activity mRefActivity;
	private String mIdentifier;
    /**
     * Passed to EvsaVio.initialize together with the identifier.
     */
    private boolean mTestMode;
    
    public RSUtilsEvsaVio(String identifier, boolean testMode) {
    	Log.i(TAG, String.format("Instance created") );
    	mIdentifier = identifier;
    	mTestMode = testMode;
    }
    
    public void Cache() {
    	Log.i(TAG, String.format("Cache") );
    	
    	try {
    		// Despite the name, this starts any pending notification activity from the SDK rather
    		// than caching anything. The activity is kept for the runnable, which may run after
    		// onDestroy has cleared the field.
    		final Activity activity = mRefActivity;
    		activity.runOnUiThread(new Runnable() {
    			public void run() {
    				if (EvsaVio.isInitialized()) {
    					Intent notificationIntent = EvsaVio.getPendingNotificationIntent();
    					// A null intent means nothing is pending, so no activity is started.
    					if (notificationIntent != null)
    						activity.startActivity(notificationIntent);
    				}
    			}
    		});
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    public void OpenShop() {
    	Log.i(TAG,"OpenShop");
    	
    	try {
    		mRefActivity.runOnUiThread(new Runnable() {
    			public void run() {
    				if (EvsaVio.isInitialized()) {
    					EvsaVio.openShop();
    				}
    			}
    		});
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
     
    /**
     * The parameters are final so the anonymous runnable can capture them, and they are passed to
     * the SDK unchanged.
     */
    public void GrantReward(final String rewardId, final int amount) {
    	Log.i(TAG, String.format("GrantReward"));

    	try {
    		mRefActivity.runOnUiThread(new Runnable() {
    			public void run() {
    				if (EvsaVio.isInitialized()) {
    					EvsaVio.grantReward(rewardId, amount);
    				}
    			}
    		});
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    @Override
    public void onCreate(Activity activity) {
        // Save our activity
        mRefActivity = activity;
        // Runs on every onCreate with no guard and no try/catch, so an exception here reaches the
        // caller of onCreate.
        EvsaVio.initialize(activity, mIdentifier, mTestMode);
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
}

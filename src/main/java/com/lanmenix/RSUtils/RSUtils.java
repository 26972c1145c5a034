/*
 * A process-wide singleton that the host activity drives. It forwards each activity lifecycle call
 * to every managed service registered under a tag, and it keeps the current activity between
 * onCreate and onDestroy. It also offers promo and analytics helpers. The promo helpers build a
 * Promo20Updates from the activity's application context on first use, and they launch
 * Promo20Activity with language, game identifier and platform extras. FlurryAgent sessions start
 * and end only after RSUtilsPromoInit has set a Flurry id. RSUtilsPromoOpen posts to the stored
 * activity, so it needs onCreate to have run first.
 */
package com.lanmenix.RSUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/*
 * RSUtils is a framework which should take care of different needs and requary for every application. it should include support for log analytics, ads, etc. 
 * */

public class RSUtils 
{
	
	/**
	 * Created on the first call to instance() and kept for the rest of the process.
	 */
	private static RSUtils mInstance = null;
    
	private String TAG = RSUtils.class.getSimpleName();
	private String mFlurryId = null;
	private String mGameIdentifier = null;
	private String mPlatform = null;

	/**
	 * A HashMap, so lifecycle calls reach services in no defined order, and registering a tag
	 * again replaces the earlier service.
	 */
	private Map<String, IRSUtilsManagedService> mServices = new HashMap<String, IRSUtilsManagedService>();
	private Activity mRefActivity = null;
	
	/**
	 * Stays null until getPromo20Updates runs while an activity is set.
	 */
	Promo20Updates mPromoUpdates;

    public static RSUtils instance() 
    {
        if (mInstance == null) 
        {
            mInstance = new RSUtils();
        }
        return mInstance;
    }
    
    public void addManagedService(String serviceTag, IRSUtilsManagedService service)
    {
    	mServices.put(serviceTag, service);
    	// A service added after onCreate missed the earlier lifecycle calls, so onCreate, onStart
    	// and onResume are replayed for it with the stored activity.
    	if( mRefActivity != null )
    	{
    		final IRSUtilsManagedService _service = service;
    		// A one-element array gives the runnable a mutable flag. The wait loop checks it, so a
    		// spurious wakeup does not end the wait early.
    		final boolean[] replayed = {false};
        	// The lock is taken before posting, so the UI thread's notifyAll can't come before wait().
        	synchronized (_service) 
        	{
        	mRefActivity.runOnUiThread(new Runnable() 
        	{
				@Override
				public void run() 
				{
		    		_service.onCreate(mRefActivity);
		    		_service.onStart(mRefActivity);
		    		_service.onResume(mRefActivity);
		    		// The caller blocks until the UI thread has run onCreate, onStart and onResume
		    		// for the new service. Called on the UI thread itself, the runnable has already
		    		// run and the caller does not wait.
		    		synchronized (_service) 
		    		{
		    			replayed[0] = true;
		    			_service.notifyAll();
					}
				}
			});
				try 
				{
					while (!replayed[0]) _service.wait();
				} catch (InterruptedException e) 
				{
					// On interrupt the caller stops waiting and returns, and the posted replay may
					// still run later.
					e.printStackTrace();
				}
			}
    	}
    }
    
    public IRSUtilsManagedService getManagedService(String serviceTag)
    {
    	IRSUtilsManagedService ret = null;
    	// Returns null for an unknown tag.
    	if( mServices.containsKey(serviceTag) )
    	{
    		ret = mServices.get(serviceTag);
    	}
    	return ret;
    }
    // show promo pane
    public void RSUtilsPromoOpen( final String language)
    {
        mRefActivity.runOnUiThread(new Runnable() 
        {
        	public void run()
        	{
        		// The platform must first be set through RSUtilsPromoSetPlatform; otherwise only
        		// an error is logged and nothing opens.
        		if( mPlatform != null && !mPlatform.isEmpty() )
        		{
        			try{
        				if(internetIsReachable(mRefActivity))
		                {
		            		if( getPromo20Updates() != null )
		            		{
		            			// Marking the promo as displayed before launching clears
		            			// hasUpdates for the current update timestamp.
		            			getPromo20Updates().promoWasDisplayed();
		            		}
		                    Intent promoIntent = new Intent(mRefActivity, Promo20Activity.class);
		                    promoIntent.putExtra(Promo20Activity.LANGUAGE_EXTRA, language);
		                    promoIntent.putExtra(Promo20Activity.GAME_IDENTIFIER_EXTRA, mGameIdentifier);
		                    promoIntent.putExtra(Promo20Activity.PLATFORM_EXTRA, mPlatform);
		                    
		                    mRefActivity.startActivity(promoIntent);
		                }
		                else
		                {
		                	AlertDialog.Builder builder = new AlertDialog.Builder(mRefActivity);
		                	builder.setTitle("Uh oh!");
		                	builder.setMessage("There was a problem with internet connection");
		                	
		                	builder.setPositiveButton("Ok", null);
		                	
		                	AlertDialog dialog = builder.create();
		                	dialog.show();
		                }
        			}
        			catch(Exception e)
        			{
        				// Any exception from the connectivity check or the activity launch is
        				// dropped, and nothing is shown.
        				return;
        			}
        		}
        		else
        		{
        			Log.e(TAG, "RSUtilsPromoOpen: platform must be specified. Please call RSUtilsPromoSetPlatform!");
        		}
        	}
        });
    }

    // check if internet is reachable
    static boolean internetIsReachable(Context context)
    {
		ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, which counts as unreachable.
		return netInfo != null && netInfo.isConnected();
	}

    

    // setup configuration and init FlurryAgent if needed
    public void RSUtilsPromoInit(String gameIdentifier, String aFlurryId)
    {
    	Log.i(TAG, "RSUtilsPromoInit");
    	mGameIdentifier = gameIdentifier;
    	mFlurryId = aFlurryId;
    	
        if( mFlurryId != null)
        {
        	Log.i(TAG, "RSUtilsPromoInit: FlurryAgent sesstion started.");
        	// Without an activity no session starts here, but onStart starts one later with the
        	// stored id.
        	if(mRefActivity != null)
        	{
        		FlurryAgent.onStartSession(mRefActivity, mFlurryId);
        	}
        }
    }

    public void RSUtilsPromoSetPlatform(String sPlatform)
    {
    	if (sPlatform != null)
    	{
    		mPlatform = new String(sPlatform);
    	}
	}

	// log event if FlurryAgent inited
    public void RSUtilsPromoLogEvent(String event, String param1, String param2)
    {
    	// Nothing is sent unless a Flurry id is set. For example, event "level", param1 "3" and
    	// param2 null log "RSUtilsPromoLogEvent: level 3 " and send the map {param1=3}.
    	if(mFlurryId != null)
    	{
	    	String aLogString = "RSUtilsPromoLogEvent: "; 

	    	if( event != null )
	    	{
	    		aLogString += event + " ";	
	    	}
	    	
	    	if( param1 != null )
	    	{
	    		aLogString += param1 + " ";
	    	}
	    	
	    	if( param2 != null )
	    	{
	    		aLogString += param2 + " ";
	    	}
	    	Log.i(TAG, aLogString);

	    	// With a null event only the local log line is written.
	    	if( event != null )
	    	{			
	    
			    if( param1 != null || param2 != null)
			    {
					Map<String,String> aDict = new HashMap<String,String>();
					
					if( param1 != null )
					{
						aDict.put("param1", param1);
					}
					
					if( param2 != null )
					{
						aDict.put("param2", param2);
					}
					FlurryAgent.logEvent(event, aDict);
			    }
			    else
			    {
			       FlurryAgent.logEvent(event);
			    }
	    	}
    	}
    	else
    	{
    		Log.i(TAG, "RSUtilsPromoLogEvent: FlurryAgent not initialized!");
    	}
    }

    Promo20Updates getPromo20Updates()
	{
		// Returns null before the first onCreate, and again after onDestroy if it was never built;
		// once built, the instance outlives onDestroy.
		if (mPromoUpdates == null && mRefActivity != null)
		{
			mPromoUpdates = new Promo20Updates(mRefActivity.getApplicationContext());			
		}
		return mPromoUpdates;
	}
	
    // check if there are any updates available
	public void RSUtilsPromoCheckUpdates(String language)
	{
		if (getPromo20Updates() != null)
		{
			// The fetch is asynchronous, so RSUtilsPromoHasUpdates sees the new value only after
			// the background thread finishes.
			getPromo20Updates().checkForUpdates();
		}
	}
	
	public boolean RSUtilsPromoHasUpdates()
	{
		// Never builds the updates object, so it reports false until getPromo20Updates has run at
		// least once.
		if (mPromoUpdates == null)
		{
			return false;
		}
		
		return mPromoUpdates.hasUpdates();
	}
	
    // Useful for testing promo open/close behavior. Resets and resaves the stored promo settings
	public void RSUtilsPromoDebugEmptyCaches()
	{
		if (getPromo20Updates() != null)
		{
			getPromo20Updates().reset();
		}
	}
	
	public void onCreate(Activity activity) 
    {
    	// Stored before forwarding, so services added from now on get the lifecycle replay in
    	// addManagedService.
    	mRefActivity = activity;
    	for( IRSUtilsManagedService s:mServices.values())
    	{
    		s.onCreate(activity);
    	}
	}
	
	public void onStart(Activity activity)
	{
		for( IRSUtilsManagedService s:mServices.values())
    	{
    		s.onStart(activity);
    	}
    	if( mFlurryId != null)
    	{
    		// Pairs with onEndSession in onStop.
    		FlurryAgent.onStartSession(activity, mFlurryId);
    	}
	}
	
	public void onResume(Activity activity) 
    {
		for( IRSUtilsManagedService s:mServices.values())
    	{
    		s.onResume(activity);
    	}
    }

    public void onPause(Activity activity) 
    {
    	for( IRSUtilsManagedService s:mServices.values())
    	{
    		s.onPause(activity);
    	}
    }
	
	public void onStop(Activity activity)
	{
		for( IRSUtilsManagedService s:mServices.values())
    	{
    		s.onStop(activity);
    	}
		if( mFlurryId != null)
    	{
			FlurryAgent.onEndSession(activity);
    	}
	}
	
	public void onDestroy(Activity activity)
	{
		for( IRSUtilsManagedService s:mServices.values())
    	{
    		s.onDestroy(activity);
    	}
		// Cleared so later registrations skip the replay and getPromo20Updates no longer builds a
		// new object.
		mRefActivity = null;
	}
	
	public boolean onBackPressed() 
	{
		boolean ret = false;
		for( IRSUtilsManagedService s:mServices.values())
    	{
    		// Every service gets the call even after one returns true; the result is true if any
    		// service handled it.
    		if( s.onBackPressed() )
    		{
    			ret = true;
    		}
    	}
		return ret;
	}
}

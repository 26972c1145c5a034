/*
 * A managed service that shows an Amazon banner ad inside a RelativeLayout found by a fixed tag,
 * aligned to the top or bottom of that layout. onCreate posts creation of the AdLayout and its
 * registration settings to the UI thread. Cache loads an ad into that view, Show adds it to the
 * layout and Hide removes it, each on the UI thread. Ad listener events go to native code through
 * nativeCallback, each on a new thread. onDestroy destroys the view and drops the activity.
 */
package com.lanmenix.RSUtils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;

public class RSUtilsAmazonAd implements IRSUtilsManagedService, AdListener
{
	public RSUtilsAmazonAd(String key, boolean bottom, boolean isForTesting)
	{
		mIdentifier = key;
		mGravityBottom = bottom;
		mTestMode = isForTesting;
	}
		
	public void Cache()
	{
		Log.i(TAG, "Cache");
		// mAdView is set only inside the runnable that onCreate posts, so a call before that
		// runnable runs finds null and only logs.
		if( mAdView == null )
		{
			Log.i(TAG, "AdView not initialized" );
		}
		else
		{
			try
			{
				mRefActivity.runOnUiThread(new Runnable() 
				{
					@Override
					public void run()
					{
						AdTargetingOptions opts = new AdTargetingOptions();
						mAdView.loadAd(opts);
					}
				});
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	public void Show()
	{
		Log.i(TAG, "Show");
		if( mAdView == null )
		{
			Log.i(TAG, "AdView not initialized" );
		}
		else
		{
			try
			{
				mRefActivity.runOnUiThread(new Runnable() 
				{
					@Override
					public void run()
					{
						try 
						{
							// If no view carries the layout tag, layout is null; the exception
							// that follows is caught and printed, and no ad is added.
							RelativeLayout layout = (RelativeLayout)findView(OpenGLLayoutTag);
							// Checking for the ad tag first keeps the same view from being added
							// twice.
							if(layout.findViewWithTag(AmazonAdTag) == null)
							{
								layout.addView(mAdView);
							}
						} catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	public void Hide()
	{
		Log.i(TAG, "Hide");
		if( mAdView == null )
		{
			Log.i(TAG, "AdView not initialized" );
		}
		else
		{
			try
			{
				mRefActivity.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						try
						{
							RelativeLayout layout = (RelativeLayout)findView(OpenGLLayoutTag);
							// Removal happens only when the tagged ad view is in this layout, so
							// Hide without an earlier Show does nothing.
							if(layout.findViewWithTag(AmazonAdTag) != null)
							{
								layout.removeView(mAdView);
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	public void onAdCollapsed(AdLayout view) 
	{
		Log.i(TAG, "Ad collapsed.");
		// Runs the native callback on a new thread rather than the UI thread. Each listener method
		// sends one of "collapsed", "expanded", "failed" or "loaded".
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				RSUtilsAmazonAd.nativeCallback("collapsed");
			}
		}).start();
	}

	@Override
	public void onAdExpanded(AdLayout view) 
	{
		Log.i(TAG, "Ad expanded.");
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				RSUtilsAmazonAd.nativeCallback("expanded");
			}
		}).start();
	}

	@Override
	public void onAdFailedToLoad(AdLayout view, AdError error) 
	{
		Log.i(TAG, "Ad failed to load. Code: " + error.getCode() + ", Message: " + error.getMessage());
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				RSUtilsAmazonAd.nativeCallback("failed");
			}
		}).start();
	}

	@Override
	public void onAdLoaded(AdLayout view, AdProperties props) 
	{
		Log.i(TAG, "Ad loaded successfully with properties: "+props.getAdType().toString());
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				RSUtilsAmazonAd.nativeCallback("loaded");
			}
		}).start();
	}

	@Override
	public boolean onBackPressed() 
	{
		// Never consumes the back press, so RSUtils.onBackPressed gets false from this service.
		return false;
	}

	@Override
	public void onCreate(Activity activity) 
	{
		mRefActivity = activity;
		Log.i(TAG, String.format("Init with identifier: %s", mIdentifier));
		try 
		{
			// Inside the anonymous Runnable, this would name the runnable, so the outer instance
			// is saved for setListener.
			final RSUtilsAmazonAd ad = this;
			mRefActivity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					if(mGravityBottom)
					{
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					}
					else
					{
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					}
					
					
					mAdView = new AdLayout(mRefActivity, AdSize.SIZE_AUTO);  
					mAdView.setLayoutParams(params);
					mAdView.setListener(ad);
					mAdView.setTag(AmazonAdTag);
					
					// Testing and logging both follow the test-mode flag given to the constructor.
					AdRegistration.enableTesting(mTestMode);
					AdRegistration.enableLogging(mTestMode);
					AdRegistration.setAppKey(mIdentifier);
				}
			});
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onStart(Activity activity) 
	{
	}

	@Override
	public void onResume(Activity activity) 
	{
	}

	@Override
	public void onPause(Activity activity) 
	{
	}

	@Override
	public void onStop(Activity activity) 
	{
	}

	@Override
	public void onDestroy(Activity activity) 
	{
		// The ad view built with this activity is destroyed too; the next onCreate builds a new one.
		mRefActivity = null;
		// Any later Cache, Show or Hide call finds null and only logs until onCreate builds a new
		// view.
		if (mAdView != null)
			mAdView.destroy();
		mAdView = null;
	}

	private View findView(String tagText)
	{
		View searchedView = null;
		try
		{
			// Searches the subtree of the activity's content view; any exception, such as no
			// activity being set, leaves the result null.
			ViewGroup vg = (ViewGroup)mRefActivity.findViewById(android.R.id.content);
			searchedView = vg.findViewWithTag(tagText);
		}
		catch (Exception e) 
		{
		}
		return searchedView;
	}
	
	/**
	 * Implemented in native code; calling it before the native library that defines it is loaded
	 * throws UnsatisfiedLinkError on the event thread.
	 */
	protected static native void nativeCallback(String event);

	private Activity mRefActivity;
	private AdLayout mAdView;
	private String mIdentifier;
	private boolean mGravityBottom;
	private boolean mTestMode;
	
	private static String TAG = RSUtilsAmazonAd.class.getSimpleName();
	/**
	 * Must match exactly the tag set on the layout the game view provides, since findView compares
	 * the tag text.
	 */
	private static String OpenGLLayoutTag = "com.lanmenix.RSEngine.GameViewFragment-LAYOUT_TAG"; 
	private static String AmazonAdTag = "AmazonAdTag";
}

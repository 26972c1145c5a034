/*
 * Shows and hides a centred spinning ProgressBar as a fragment over the game view layout. The
 * static show and hide methods post to the UI thread, find that layout through
 * RSEngineMainActivityHelper, and add or remove the fragment under one fixed tag. Because of the
 * tag check, these methods never attach more than one indicator. executePendingTransactions
 * applies each change at once, so a show or hide that runs right after it sees the current state.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class RSEngineActivityIndicatorFragment extends Fragment {

	private static String TAG = RSEngineActivityIndicatorFragment.class.getSimpleName();
	
	private static String ACTIVITY_INDICATOR_TAG = "activity_indicator";
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup 
			container, Bundle savedInstanceState) {	        
		ProgressBar v = new ProgressBar(inflater.getContext());
		// RelativeLayout params because the fragment is added into the game view's RelativeLayout.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// RelativeLayout.TRUE turns each centring rule on.
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		v.setLayoutParams( lp );
		return v;
	}
	
	public static void showActivityIndicator(Activity activity)	{
		
		final FragmentActivity fragmentActivity = getFragmentActivity(activity);
		if( fragmentActivity != null) {
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					RelativeLayout gvl = RSEngineMainActivityHelper.findGameViewLayout(fragmentActivity);				
					if( gvl != null) {
						FragmentManager fm = fragmentActivity.getSupportFragmentManager();
						
						// A repeated show only logs and adds nothing, so the single indicator
						// stays the one that hide will remove.
						if( fm.findFragmentByTag(ACTIVITY_INDICATOR_TAG) != null) {
							Log.e(TAG, "Avtivity indicator fragment is already attached!");
						}
						else {							
							FragmentTransaction ft = fm.beginTransaction();
							ft.add(gvl.getId(), new RSEngineActivityIndicatorFragment(), ACTIVITY_INDICATOR_TAG);
							// If the commit throws, for example IllegalStateException after the
							// activity saved its state, the trace is printed and the indicator is
							// simply not shown.
							try {
								ft.commit();
								fm.executePendingTransactions();
							}
							catch(Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			});
		}				
	}
	
	public static void hideActivityIndicator(Activity activity) {
		
		final FragmentActivity fragmentActivity = getFragmentActivity(activity);
		if( fragmentActivity != null) {
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					RelativeLayout gvl = RSEngineMainActivityHelper.findGameViewLayout(fragmentActivity);				
					if( gvl != null) {
						FragmentManager fm = fragmentActivity.getSupportFragmentManager();
	
						Fragment f = fm.findFragmentByTag(ACTIVITY_INDICATOR_TAG);
						
						if( f != null) {
							// remove the indicator fragment
							FragmentTransaction ft = fm.beginTransaction();
							ft.remove(f);
			            	// As in show, a failed commit is printed, and the indicator stays
			            	// until a later hide succeeds.
			            	try {
			            		ft.commit();
			            		fm.executePendingTransactions();
			            	}
			            	catch(Exception ex) {
			            		ex.printStackTrace();
			            	}
						}
					}
				}
			});
		}		
	}	
	
    /**
     * Returns null when the cast fails with ClassCastException or the activity is null, so show
     * and hide then do nothing.
     */
    private static FragmentActivity getFragmentActivity(Activity activity) {
    	
    	FragmentActivity fragmentActivity = null;
    	try {
    		fragmentActivity = (FragmentActivity)activity;
    	}
    	catch(Exception ex) {
    		ex.printStackTrace();
    	}    	
    	return fragmentActivity;
    }	
}

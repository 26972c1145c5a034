/*
 * Finds the game view's RelativeLayout by looking up a fragment by tag, then a tagged view inside
 * it.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Helper for MainActivity specific APIs
 */
public class RSEngineMainActivityHelper {
	
	/**
	 * Returns null when the activity is not a FragmentActivity, the fragment or its view is
	 * missing, or the tagged view is not a RelativeLayout.
	 */
	public static RelativeLayout findGameViewLayout(Activity activity) {
		RelativeLayout frame = null;
		try {
			FragmentActivity mainActivity = (FragmentActivity)activity;
			FragmentManager fm = mainActivity.getSupportFragmentManager();
			Fragment gameViewFragment = fm.findFragmentByTag(GameViewFragment.FRAGMENT_TAG);
			View layout = gameViewFragment.getView().findViewWithTag(GameViewFragment.LAYOUT_TAG);
			frame = (RelativeLayout)layout;
		}catch (Exception e){
			e.printStackTrace();
		}
		return frame;
	}
	
}

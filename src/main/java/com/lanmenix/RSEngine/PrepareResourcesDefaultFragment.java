/*
 * Shows resource-preparation status in a layout supplied by a subclass through getContentViewId.
 * createContentView looks up a try-again button, a status text and a progress bar by resource
 * name. onBroadcastReceived turns the PrepareResourcesHelper broadcasts that arrive through the
 * base class's receiver into status text and bar updates. setProgress posts every view change to
 * the UI thread and checks each view for null there, because a failed lookup is only logged. A
 * click on the button asks the ResourceWizardBase fragment to prepare resources again.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class PrepareResourcesDefaultFragment extends PrepareResourcesFragmentBase implements View.OnClickListener {

	private static String TAG = PrepareResourcesDefaultFragment.class.getSimpleName();
	
	/**
	 * Ids are resolved at runtime with getIdentifier from resource names in the app package rather
	 * than from R constants; 0 means the name was not found.
	 */
	private int mTryAgainButtonId = 0;
	private int mProgressTextId = 0;
	private int mProgressBarId = 0;

	private Button mTryAgainButton = null;
	private TextView mProgressText = null;
	private ProgressBar mProgressBarView = null;
		
    public enum ENUM_STRING_IDS {
    	STRING_RWIZ_START,
    	STRING_RWIZ_UNPACKING_RESOURCES,
    	STRING_RWIZ_ERASING_OLD_RESOURCES,
    	STRING_RWIZ_FAILED,
    	STRING_RWIZ_RESOURCES_READY,
    	STRING_RWIZ_DOWNLOAD_START,
    	STRING_RWIZ_DOWNLOAD_PROGRESS_FORMAT,
    	STRING_RWIZ_TRY_AGAIN;
    }	
    
    abstract public int getContentViewId();  

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				
		// Inflated with attachToRoot false because onCreateView must return a view the fragment
		// manager attaches itself.
		View view = inflater.inflate(getContentViewId(), container, false);

		Resources resources =  getActivity().getResources();
		String packageName = getActivity().getPackageName();	
			
		try {
			// -- Find instance of a Button
			mTryAgainButtonId = resources.getIdentifier("btTryAgain", "id", packageName);
			// A missing id or view throws only to reach the catch below, which logs the message.
			// The remaining lookups are skipped but the view is still returned: a missing button
			// leaves the text and bar null too, so each later setProgress logs three errors
			// instead of crashing.
			if( mTryAgainButtonId != 0) {
				mTryAgainButton = (Button)view.findViewById(mTryAgainButtonId);
				// The fragment itself is the listener; onClick compares the clicked view against
				// this field.
				mTryAgainButton.setOnClickListener(this);
			}
			if( mTryAgainButtonId == 0 || mTryAgainButton == null)
				throw new Exception(new String("PrepareResourcesView MUST contain Button with btTryAgain identifier!"));
			
			// -- Find instance of a TextView
			mProgressTextId = resources.getIdentifier("tvProgress", "id", packageName);
			if( mProgressTextId != 0) {
				mProgressText = (TextView)view.findViewById(mProgressTextId);
			}
			if( mProgressTextId == 0 || mProgressText == null)
				throw new Exception(new String("PrepareResourcesView MUST contain TextView with tvProgress identifier!"));
			
			// -- Find instance of ProgressBar
			mProgressBarId = resources.getIdentifier("pbProgress", "id", packageName);
			if( mProgressBarId != 0) {
				mProgressBarView = (ProgressBar)view.findViewById(mProgressBarId);
			}
			if( mProgressBarId == 0 || mProgressBarView == null)
				throw new Exception(new String("PrepareResourcesView MUST contain ProgressBar with pbProgress identifier!"));			
		} catch(Exception ex) {
			Log.e(TAG, ex.getMessage());
		}
		
		return view;
	}
	
	@Override
	protected void onBroadcastReceived(Context context, Intent intent) {
		Bundle bundle;
		bundle = PrepareResourcesHelper.getUnpackingProgressBundle(intent);
		// Each extra is checked on its own, but an intent built by PrepareResourcesHelper carries
		// only one of them, because each set call creates a new Intent.
		if( bundle != null) {
			// Progress is a fraction from 0 to 1; setProgress scales it, so 0.42 puts the bar at
			// 42.
			float progress = bundle.getFloat(PrepareResourcesHelper.UP_PROGRESS_ID);
			
			setProgress(ENUM_STRING_IDS.STRING_RWIZ_UNPACKING_RESOURCES, progress, false);
		}
		
		bundle = PrepareResourcesHelper.getFailedBundle(intent);
		if( bundle != null) {
			String failReason = bundle.getString(PrepareResourcesHelper.F_ERROR_REASON_ID);			
		
			// A failure resets the bar to 0 and shows the try-again button. A non-null reason is
			// put on a new line in parentheses after the localized failure text.
			if( failReason == null) {			
				setProgress(getLocalizedStatusString(ENUM_STRING_IDS.STRING_RWIZ_FAILED), 0, true);
			}
			else {
				setProgress(getLocalizedStatusString(ENUM_STRING_IDS.STRING_RWIZ_FAILED) + "\r\n("+failReason+")", 0, true);
			}
		}
		
		bundle = PrepareResourcesHelper.getErasingProgressBundle(intent);
		if( bundle != null) {
			String directory = bundle.getString(PrepareResourcesHelper.EP_DIRECTORY_ID);
			
			// Erasing has no measured progress, so the bar is reset to 0, the button is hidden and
			// the directory is appended in parentheses.
			setProgress(getLocalizedStatusString(ENUM_STRING_IDS.STRING_RWIZ_ERASING_OLD_RESOURCES) +" ("+directory+")", 0, false);
		}		
	}	
	
	@Override
	public void onClick(View view) {
		
		if( view == mTryAgainButton) {
			FragmentActivity fa = getActivity();
			if( fa != null) {
				FragmentManager fm = fa.getSupportFragmentManager();
				// The wizard fragment must already be registered under
				// ResourceWizardBase.FRAGMENT_TAG in the same activity's support fragment manager.
				ResourceWizardBase rwiz = (ResourceWizardBase)fm.findFragmentByTag(ResourceWizardBase.FRAGMENT_TAG);
				rwiz.PrepareResources();
			}
			
		}
		
	}
	
	
	protected void setProgress(ENUM_STRING_IDS idStatusText, float progress0_1, boolean tryAgain) {
		
		setProgress(getLocalizedStatusString(idStatusText), progress0_1, tryAgain);
	}
		
	/**
	 * May be called from any thread: the update is posted to the UI thread, and it is dropped when
	 * the fragment is not attached to an activity.
	 */
	protected void setProgress(final String statusText, final float progress0_1, final boolean tryAgain) {
		
		Activity activity = getActivity();
		
		if( activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mProgressText != null) {
						mProgressText.setText(statusText);
					}
					else {
						Log.e(TAG, "TextView with id=tvProgress not found in PrepareResourcesView");
					}
					
					if( mProgressBarView != null) {
						// Truncating cast against the bar's default maximum of 100, so 0.999 shows
						// as 99 and 1.0 as 100.
						mProgressBarView.setProgress((int)(progress0_1 * 100.0F));
					} 
					else {
						Log.e(TAG, "ProgressBar with id=pbProgress not found in PrepareResourcesView");						
					}
					
					if( mTryAgainButton != null) 
						mTryAgainButton.setVisibility( tryAgain ? View.VISIBLE : View.INVISIBLE);
					else {
						Log.e(TAG, "Button with id=btTryAgain not found in PrepareResourcesView");						
					}				
				}
			});			
		}
	}
	
    protected String getLocalizedStatusString(ENUM_STRING_IDS idStatusText)
	{
		String localizedString;

		// Maps each enum constant to its string resource. All eight constants have a case, so "??"
		// is returned only for a constant added without a matching case.
		switch( idStatusText) {
		case STRING_RWIZ_START: localizedString = getString(R.string.string_rwiz_start); break;
		case STRING_RWIZ_UNPACKING_RESOURCES: localizedString = getString(R.string.string_rwiz_unpacking_resources); break;
		case STRING_RWIZ_ERASING_OLD_RESOURCES: localizedString = getString(R.string.string_rwiz_erasing_old_resources); break;
		case STRING_RWIZ_FAILED: localizedString = getString(R.string.string_rwiz_failed); break;
		case STRING_RWIZ_RESOURCES_READY: localizedString = getString(R.string.string_rwiz_resources_ready); break;
		case STRING_RWIZ_DOWNLOAD_START: localizedString = getString(R.string.string_rwiz_download_start); break; 
		case STRING_RWIZ_DOWNLOAD_PROGRESS_FORMAT: localizedString = getString(R.string.string_rwiz_download_progress_format); break;
		case STRING_RWIZ_TRY_AGAIN: localizedString = getString(R.string.string_rwiz_try_again); break;
		default: localizedString = "??";
		}
		return localizedString;
	}    
}

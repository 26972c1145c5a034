/*
 * A retained fragment that drives resource preparation through local broadcasts and reports the
 * result to its activity. On start, the base PrepareResources sends a finishEntireProcess
 * broadcast through ResourceWizardHelper unless work is in progress. onBroadcastReceived reads the
 * result bundle. An unfinished result calls PrepareResources again for the next stage. A finished
 * result makes the fragment ask the subclass for containers on success, pass them to the activity
 * through IResourceWizardListener, and send PrepareResourcesHelper the reason text. mWorking is
 * set by startWorking and cleared by any result.
 */
package com.lanmenix.RSEngine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

public abstract class ResourceWizardBase extends Fragment {
    public static String FRAGMENT_TAG = ResourceWizardBase.class.getName();

    public static interface IResourceWizardListener {
        void OnResourceWizardStarted();
        void OnResourceWizardFinished(boolean success, ResourceContainerInfo[] resultArray);
    }

    protected Context mApplicationContext;
    private boolean mWorking;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mWorking and the receiver registration across activity
        // recreation.
        setRetainInstance(true);

        // The application context outlives the activity; the same context must be used to register
        // and unregister the receiver.
        mApplicationContext = getActivity().getApplicationContext();
        mWorking = false;
        LocalBroadcastManager.getInstance(mApplicationContext).
                registerReceiver(mMessageReceiver, new IntentFilter(ResourceWizardHelper.BROADCAST_INTENT_FILTER));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(mApplicationContext).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // On each start, the base implementation posts a finished-success message unless
        // startWorking was called first, so the listener can get a result right away.
        PrepareResources();
    }

    public void PrepareResources() {
        if (!isWorking()) {
            ResourceWizardHelper helper = new ResourceWizardHelper(mApplicationContext);
            // The message comes back to this fragment's own receiver through
            // LocalBroadcastManager.
            helper.finishEntireProcess().send();
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceived(context, intent);
        }
    };

    protected void onBroadcastReceived(Context context, Intent intent) {
        Bundle extras = intent.getBundleExtra(ResourceWizardHelper.OPERATION_RESULT_BUNDLE_EXTRA);

        // Broadcasts without the result bundle are ignored.
        if (extras != null) {
            // Any result ends the working state, so the next PrepareResources call can send again.
            mWorking = false;

            boolean bFinished = extras.getBoolean(ResourceWizardHelper.OR_WAS_FINISHED_ID);
            boolean bSuccess = extras.getBoolean(ResourceWizardHelper.OR_WAS_SUCCESSFUL_ID);
            String failReason = extras.getString(ResourceWizardHelper.OR_ERROR_REASON_ID);

            if (!bFinished) {
                PrepareResources();
            }
            else {
                // A default reason is chosen from the success flag when none was supplied.
                if (failReason == null) {
                    failReason = (bSuccess)
                            ? "Resources were prepared successfully"
                            : "Resources were not prepared";
                }

                IResourceWizardListener listener = null;
                ResourceContainerInfo[] infoArray = null;

                try {
                    // A non-listener activity throws ClassCastException, and a null activity
                    // throws at the call; both are caught, and the reason gets a suffix.
                    listener = (IResourceWizardListener) getActivity();
                    if (bSuccess) {
                        // The container list is requested only on success; on failure the listener
                        // receives null.
                        infoArray = getResourceContainerInfoList(context);
                    }

                    listener.OnResourceWizardFinished(bSuccess, infoArray);
                }
                catch (Exception ex) {
                    ex.printStackTrace();

                    failReason += "/Failed to deliver result to the listener";
                }

                PrepareResourcesHelper helper = new PrepareResourcesHelper(context);
                // Sent for every finished result, successful or not, carrying the reason text.
                helper.setFailed(failReason).send();
            }
        }
    }

    protected boolean isWorking() {
        return mWorking;
    }

    protected void startWorking() {
        // The cast throws if the activity is not a listener; a null activity skips the callback
        // but still sets mWorking.
        IResourceWizardListener listener = (IResourceWizardListener)getActivity();
        if (listener != null) {
            listener.OnResourceWizardStarted();
        }

        mWorking = true;
    }


    /**
     * Called only when a finished result reports success; the array it returns goes to the
     * listener as is.
     */
    protected abstract ResourceContainerInfo[] getResourceContainerInfoList(Context context);
}

/*
 * Builds the result message that ResourceWizardBase listens for and sends it through
 * LocalBroadcastManager. Each builder method replaces mIntent with a new intent on
 * BROADCAST_INTENT_FILTER. That intent carries a bundle under OPERATION_RESULT_BUNDLE_EXTRA with
 * the finished and success flags and an optional reason. The methods return this, so calls chain
 * into send(). send needs one builder call first, because mIntent starts as null.
 */
package com.lanmenix.RSEngine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class ResourceWizardHelper {

    /**
     * Action string; the receiver's IntentFilter matches on it, so both sides use this constant.
     */
    public static String BROADCAST_INTENT_FILTER = ResourceWizardHelper.class.getName() + "-BROADCAST";
    public static String OPERATION_RESULT_BUNDLE_EXTRA = "OPERATION_RESULT_BUNDLE_EXTRA";

    public static String OR_WAS_FINISHED_ID = "OR_WAS_FINISHED_ID";
    public static String OR_WAS_SUCCESSFUL_ID = "OR_WAS_SUCCESSFUL_ID";
    public static String OR_ERROR_REASON_ID = "OR_ERROR_REASON_ID";

    Intent mIntent;
    private Context mContext;

    public ResourceWizardHelper(Context ctx) {
        mContext = ctx;
        mIntent = null;
    }

    /**
     * Finished and failed: the receiver stops and reports this reason.
     */
    public ResourceWizardHelper finishWithError(String errorReason) {
        mIntent = new Intent(BROADCAST_INTENT_FILTER);
        Bundle extras = new Bundle();
        extras.putBoolean(OR_WAS_FINISHED_ID, true);
        extras.putBoolean(OR_WAS_SUCCESSFUL_ID, false);
        extras.putString(OR_ERROR_REASON_ID, errorReason);
        mIntent.putExtra(OPERATION_RESULT_BUNDLE_EXTRA, extras);
        return this;
    }

    /**
     * Not finished: the receiver calls PrepareResources again.
     */
    public ResourceWizardHelper finishStage() {
        mIntent = new Intent(BROADCAST_INTENT_FILTER);
        Bundle extras = new Bundle();
        extras.putBoolean(OR_WAS_FINISHED_ID, false);
        extras.putBoolean(OR_WAS_SUCCESSFUL_ID, true);
        mIntent.putExtra(OPERATION_RESULT_BUNDLE_EXTRA, extras);
        return this;
    }

    /**
     * Finished successfully with no reason; the receiver supplies the default success text.
     */
    public ResourceWizardHelper finishEntireProcess() {
        mIntent = new Intent(BROADCAST_INTENT_FILTER);
        Bundle extras = new Bundle();
        extras.putBoolean(OR_WAS_FINISHED_ID, true);
        extras.putBoolean(OR_WAS_SUCCESSFUL_ID, true);
        mIntent.putExtra(OPERATION_RESULT_BUNDLE_EXTRA, extras);
        return this;
    }

    public void send() {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(mIntent);
    }

    public Intent getIntent() {
        return mIntent;
    }
}

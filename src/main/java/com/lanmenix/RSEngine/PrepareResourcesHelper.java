/*
 * Builds and sends local broadcasts about resource-preparation progress, and gives receivers
 * static getters that read each payload back. Each set method replaces mIntent with a new intent
 * for BROADCAST_INTENT_FILTER carrying one Bundle under its own extra key. The set methods return
 * this, so a call chains straight into send, as in new
 * PrepareResourcesHelper(ctx).setFailed(reason).send(). send needs an earlier set call to have an
 * intent to send.
 */
package com.lanmenix.RSEngine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class PrepareResourcesHelper {

	public static String BROADCAST_INTENT_FILTER = PrepareResourcesHelper.class.getName() + "-BROADCAST";
	
	public static String UNPACKING_PROGRESS_EXTRA = "UNPACKING_PROGRESS_EXTRA";
	public static String UP_ARCHIVE_NAME_ID = "UP_ARCHIVE_NAME_ID";
	public static String UP_FILENAME_ID = "UP_FILENAME_ID";
	public static String UP_PROGRESS_ID = "UP_PROGRESS_ID";
	
	public static String ERASING_PROGRESS_EXTRA = "ERASING_PROGRESS_EXTRA";
	public static String EP_DIRECTORY_ID = "EP_DIRECTORY_ID";
	
	public static String FAILED_EXTRA = "FAILED_EXTRA";
	public static String F_ERROR_REASON_ID = "F_ERROR_REASON_ID";
	
	public static String WORKING_EXTRA = "WORKING_EXTRA";
	
	protected Context mContext;
	protected Intent mIntent;
	
	public PrepareResourcesHelper(Context context) {
		mContext = context;
	}
	
	public Intent getIntent()
	{
		return mIntent;
	}
	
	public void send() {
		
		// Sent through LocalBroadcastManager, so only receivers registered in this app's process
		// get it, such as PrepareResourcesFragmentBase.
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(mIntent);		
	}
	
	public PrepareResourcesHelper setUnpackingProgress(String archiveName, String fileName, float progress_0_1) {
		
		mIntent = new Intent(BROADCAST_INTENT_FILTER);
		
		Bundle bundle = new Bundle();
		bundle.putString(UP_ARCHIVE_NAME_ID, archiveName);
		bundle.putString(UP_FILENAME_ID, fileName);		
		bundle.putFloat(UP_PROGRESS_ID, progress_0_1);
		mIntent.putExtra(UNPACKING_PROGRESS_EXTRA, bundle);
		
		return this;
	}
	
	/**
	 * getBundleExtra returns null when the extra is absent, which is how a receiver tells which
	 * kind of message an intent carries.
	 */
	public static Bundle getUnpackingProgressBundle(Intent intent) {
		
		return intent.getBundleExtra(UNPACKING_PROGRESS_EXTRA);
	}
	
	
	public PrepareResourcesHelper setErasingProgress(String directory) {
		
		mIntent = new Intent(BROADCAST_INTENT_FILTER);
		
		Bundle bundle = new Bundle();
		bundle.putString(EP_DIRECTORY_ID, directory);
		mIntent.putExtra(ERASING_PROGRESS_EXTRA, bundle);
		
		return this;
	}
	
	public static Bundle getErasingProgressBundle(Intent intent) {
		
		return intent.getBundleExtra(ERASING_PROGRESS_EXTRA);
	}	
	
	public PrepareResourcesHelper setFailed(String reason) {
		
		mIntent = new Intent(BROADCAST_INTENT_FILTER);
				
		Bundle bundle = new Bundle();
		bundle.putString(F_ERROR_REASON_ID, reason);
		mIntent.putExtra(FAILED_EXTRA, bundle);
		
		return this;		
	}
	
	public static Bundle getFailedBundle(Intent intent) {
		
		return intent.getBundleExtra(FAILED_EXTRA);
	}
}

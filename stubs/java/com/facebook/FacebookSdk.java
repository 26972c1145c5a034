// Stand-in for the Facebook SDK's FacebookSdk: keeps the application id it is given.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
	private static final String TAG = "FacebookSdk";
	private static volatile String applicationId;

	public static void sdkInitialize(Context context) {
		Log.i(TAG, "sdkInitialize");
	}

	public static void setApplicationId(String id) {
		applicationId = id;
		Log.i(TAG, "setApplicationId " + id);
	}

	public static String getApplicationId() {
		return applicationId;
	}
}

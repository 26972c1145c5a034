// Stand-in for the Facebook SDK's FacebookSdk: logs its set-up calls.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
	private static final String TAG = "FacebookSdk";

	public static void sdkInitialize(Context context) {
		// Only logs; the SDK sets itself up here.
		Log.i(TAG, "sdkInitialize");
	}

	public static void setApplicationId(String id) {
		Log.i(TAG, "setApplicationId " + id);
	}
}

// Stand-in for the Amazon Mobile Ads SDK's AdRegistration: keeps the app key and the testing and logging flags.
package com.amazon.device.ads;

import android.util.Log;

public final class AdRegistration
{
	private static final String TAG = "AdRegistration";

	/** For tests: what the app set (tests may reset them). */
	public static volatile String appKey;
	public static volatile boolean testing, logging;

	private AdRegistration() {}

	public static void setAppKey(String key)
	{
		appKey = key;
		Log.i(TAG, "app key: " + key);
	}

	/**
	 * Only stored here; in the Amazon SDK this switches to test ads.
	 */
	public static void enableTesting(boolean enable)
	{
		testing = enable;
	}

	public static void enableLogging(boolean enable)
	{
		logging = enable;
	}
}

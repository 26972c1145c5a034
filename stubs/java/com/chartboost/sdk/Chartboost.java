// Stand-in for the Chartboost SDK's Chartboost: after startWithAppId it caches interstitials, more apps and rewarded videos per location, shows a cached one (used up) and closes it on back, answering its ChartboostDelegate later on the main looper.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.chartboost.sdk.Model.CBError.CBImpressionError;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Draws nothing on screen: a cached impression is only a "Kind:location" entry, which show uses up
 * and onBackPressed closes, and every delegate answer is posted to the main looper.
 */
public final class Chartboost
{
	private static final String TAG = "Chartboost";
	private static final int INTERSTITIAL = 0, MORE_APPS = 1, REWARDED_VIDEO = 2;
	private static final String[] KINDS = { "Interstitial", "MoreApps", "RewardedVideo" };

	/** For tests: what startWithAppId got, and the reward a completed rewarded video gives (tests may set it). */
	public static volatile String appId, appSignature;
	public static volatile int rewardedVideoReward = 1;

	private static volatile boolean sStarted;
	private static volatile ChartboostDelegate sDelegate;
	private static final Set<String> sCached = ConcurrentHashMap.newKeySet();
	private static volatile int sShownKind;
	private static volatile String sShownLocation;

	private Chartboost() {}

	/** For tests: the impression on screen as "Kind:location" (e.g. "Interstitial:Default"), or null. */
	public static String getShown()
	{
		String location = sShownLocation;
		return location == null ? null : KINDS[sShownKind] + ":" + location;
	}

	public static void startWithAppId(Activity activity, String id, String signature)
	{
		appId = id;
		appSignature = signature;
		sStarted = true;
		Log.i(TAG, "started with app id " + id);
	}

	public static void setDelegate(ChartboostDelegate delegate)
	{
		sDelegate = delegate;
	}

	/**
	 * These lifecycle calls only log here, unlike the real SDK, which uses them to track the
	 * activity and its impressions.
	 */
	public static void onStart(Activity activity) { Log.i(TAG, "onStart"); }
	public static void onResume(Activity activity) { Log.i(TAG, "onResume"); }
	public static void onPause(Activity activity) { Log.i(TAG, "onPause"); }
	public static void onStop(Activity activity) { Log.i(TAG, "onStop"); }
	public static void onDestroy(Activity activity) { Log.i(TAG, "onDestroy"); }

	public static boolean onBackPressed()
	{
		String location = sShownLocation;
		if (location == null)
			return false;
		int kind = sShownKind;
		sShownLocation = null;
		Log.i(TAG, "dismissed " + KINDS[kind] + "(" + location + ")");
		ChartboostDelegate d = sDelegate;
		if (d != null)
		{
			if (kind == INTERSTITIAL)
				d.didDismissInterstitial(location);
			else if (kind == MORE_APPS)
				d.didDismissMoreApps(location);
			else
			{
				// Back on a rewarded video counts here as watching it through, so completion and
				// reward come just before dismissal; the real SDK reports completion only for a
				// video played to its end.
				d.didCompleteRewardedVideo(location, rewardedVideoReward);
				d.didDismissRewardedVideo(location);
			}
		}
		return true;
	}

	public static void cacheInterstitial(String location) { cache(INTERSTITIAL, location); }
	public static boolean hasInterstitial(String location) { return sCached.contains(KINDS[INTERSTITIAL] + ":" + location); }
	public static void showInterstitial(String location) { show(INTERSTITIAL, location); }

	public static void cacheMoreApps(String location) { cache(MORE_APPS, location); }
	public static boolean hasMoreApps(String location) { return sCached.contains(KINDS[MORE_APPS] + ":" + location); }
	public static void showMoreApps(String location) { show(MORE_APPS, location); }

	public static void cacheRewardedVideo(String location) { cache(REWARDED_VIDEO, location); }
	public static boolean hasRewardedVideo(String location) { return sCached.contains(KINDS[REWARDED_VIDEO] + ":" + location); }
	public static void showRewardedVideo(String location) { show(REWARDED_VIDEO, location); }

	private static void cache(final int kind, final String location)
	{
		Log.i(TAG, "cache" + KINDS[kind] + "(" + location + ")");
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!sStarted)
			{
				fail(kind, location, CBImpressionError.SESSION_NOT_STARTED);
				return;
			}
			sCached.add(KINDS[kind] + ":" + location);
			ChartboostDelegate d = sDelegate;
			if (d == null)
				return;
			if (kind == INTERSTITIAL)
				d.didCacheInterstitial(location);
			else if (kind == MORE_APPS)
				d.didCacheMoreApps(location);
			else
				d.didCacheRewardedVideo(location);
		});
	}

	private static void show(final int kind, final String location)
	{
		Log.i(TAG, "show" + KINDS[kind] + "(" + location + ")");
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!sCached.remove(KINDS[kind] + ":" + location))
			{
				fail(kind, location, sStarted ? CBImpressionError.NO_AD_FOUND : CBImpressionError.SESSION_NOT_STARTED);
				return;
			}
			sShownKind = kind;
			sShownLocation = location;
			ChartboostDelegate d = sDelegate;
			if (d == null)
				return;
			if (kind == INTERSTITIAL)
				d.didDisplayInterstitial(location);
			else if (kind == MORE_APPS)
				d.didDisplayMoreApps(location);
			else
				d.didDisplayRewardedVideo(location);
		});
	}

	private static void fail(int kind, String location, CBImpressionError error)
	{
		Log.i(TAG, KINDS[kind] + "(" + location + ") failed: " + error);
		ChartboostDelegate d = sDelegate;
		if (d == null)
			return;
		if (kind == INTERSTITIAL)
			d.didFailToLoadInterstitial(location, error);
		else if (kind == MORE_APPS)
			d.didFailToLoadMoreApps(location, error);
		else
			d.didFailToLoadRewardedVideo(location, error);
	}
}

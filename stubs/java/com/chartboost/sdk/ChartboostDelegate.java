// Stand-in for the Chartboost SDK's ChartboostDelegate: the callbacks Chartboost answers through; each does nothing unless overridden.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/**
 * Has only cache, display, failure, dismissal and reward callbacks; the real delegate also has
 * click and should-display callbacks.
 */
public abstract class ChartboostDelegate
{
	public void didCacheInterstitial(String location) {}
	public void didDisplayInterstitial(String location) {}
	public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {}
	public void didDismissInterstitial(String location) {}

	public void didCacheMoreApps(String location) {}
	public void didDisplayMoreApps(String location) {}
	public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {}
	public void didDismissMoreApps(String location) {}

	public void didCacheRewardedVideo(String location) {}
	public void didDisplayRewardedVideo(String location) {}
	public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {}
	public void didCompleteRewardedVideo(String location, int reward) {}
	public void didDismissRewardedVideo(String location) {}
}

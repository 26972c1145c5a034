/*
 * Receives an interstitial ad view's life-cycle events, each naming the view concerned, and
 * supplies the extra parameters for its requests.
 */
package com.bradero.crosspromotion.implementation.ads.interstitial;

import java.util.Map;

public interface InterstitialAdViewListener {
    void onInterstitialAdReceive(InterstitialAdView adView);
    void onInterstitialAdFail(InterstitialAdView adView, Throwable error);
    void onInterstitialAdOpen(InterstitialAdView adView);
    void onInterstitialAdClose(InterstitialAdView adView);
    void onInterstitialAdLeaveApplication(InterstitialAdView adView);

    /**
     * Extra parameters sent with each interstitial request, or null for none.
     */
    Map<String, Object> createInterstitialAdParams();
}

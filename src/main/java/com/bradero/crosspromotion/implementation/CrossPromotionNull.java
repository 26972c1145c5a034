/*
 * Stands in for the facade while no live instance exists. Present reports NotReady, the request
 * and setter calls return at once, and the getters hand back null, so callers can use the facade
 * without a null check.
 */
package com.bradero.crosspromotion.implementation;

import android.app.Activity;

import com.bradero.crosspromotion.CrossPromotion;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdView;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdViewListener;

import java.util.Map;

/**
 * Placeholder instance before initialize and after destroy: accepts every call and does nothing.
 */
public class CrossPromotionNull extends CrossPromotion {
    @Override
    public InterstitialAdView.InterstitialResult present(Activity aActivity, Map<String, Object> aOptions) {
        // NotReady rather than null, so a present call made before initialize or after destroy
        // still gets a result to branch on.
        return InterstitialAdView.InterstitialResult.NotReady;
    }

    @Override
    public void startRequestingInterstitials(InterstitialAdViewListener aListener) { }

    @Override
    public void stopRequestingInterstitials() { }

    @Override
    protected void setAppId(String aAppId) { }

    @Override
    protected void setBaseURL(String aBaseURL) { }

    @Override
    protected String baseURL() { return null; }

    @Override
    protected boolean isNull() { return true; }

    @Override
    protected InterstitialAdView getInterstitialAdView() { return null; }

    @Override
    protected String getAppId() { return null; }
}

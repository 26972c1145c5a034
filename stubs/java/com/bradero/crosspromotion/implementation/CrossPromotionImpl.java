// Stand-in for the cross-promotion SDK's core: keeps the app id, hands interstitial requests and
// presentation to the stand-in InterstitialAdView, suspends requesting while the app is in the
// background (ForegroundChecker) and requests the next interstitial once one is closed. It contacts
// no ad network.
package com.bradero.crosspromotion.implementation;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bradero.crosspromotion.CrossPromotion;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdView;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdViewListener;
import com.bradero.crosspromotion.implementation.utils.ForegroundChecker;
import com.bradero.crosspromotion.implementation.utils.Log;
import com.bradero.crosspromotion.implementation.utils.observing.NotificationObserver;
import com.bradero.crosspromotion.implementation.utils.observing.NotificationService;

import java.util.Map;

public class CrossPromotionImpl extends CrossPromotion implements NotificationObserver {
    private static final long FOREGROUND_CHECK_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final InterstitialAdView interstitialAdView;
    private final ForegroundChecker foregroundChecker;
    private String appId;
    private String baseURL;

    public CrossPromotionImpl(Context context, String appId) {
        this.appId = appId;
        this.interstitialAdView = new InterstitialAdView(context);
        NotificationService.instance().registerObserver(Notifications.SUSPEND_RESUME_NOTIFICATION, this);
        NotificationService.instance().registerObserver(Notifications.INTERSTITIAL_CLOSED_NOTIFICATION, this);
        this.foregroundChecker = new ForegroundChecker(context, FOREGROUND_CHECK_DELAY_MILLIS);
        this.foregroundChecker.start();
    }

    @Override
    public void onNotification(String name, Object userData) {
        if (Notifications.SUSPEND_RESUME_NOTIFICATION.equals(name)) {
            final boolean runsInForeground = (Boolean) userData;
            // The foreground checker posts from its timer thread; the view lives on the main one.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    interstitialAdView.setSuspended(!runsInForeground);
                }
            });
        } else if (userData == interstitialAdView) {
            interstitialAdView.requestNext();
        }
    }

    @Override
    public InterstitialAdView.InterstitialResult present(Activity aActivity, Map<String, Object> aOptions) {
        return interstitialAdView.present(aActivity);
    }

    @Override
    public void startRequestingInterstitials(InterstitialAdViewListener aListener) {
        Log.i("Start requesting interstitials for app id: %s", appId);
        interstitialAdView.startRequesting(aListener);
    }

    @Override
    public void stopRequestingInterstitials() {
        interstitialAdView.stopRequesting();
    }

    @Override
    protected void destroyInstance() {
        foregroundChecker.stop();
        NotificationService.instance().unregisterObserver(Notifications.SUSPEND_RESUME_NOTIFICATION, this);
        NotificationService.instance().unregisterObserver(Notifications.INTERSTITIAL_CLOSED_NOTIFICATION, this);
        interstitialAdView.stopRequesting();
    }

    @Override
    protected void setAppId(String aAppId) { appId = aAppId; }

    @Override
    protected void setBaseURL(String aBaseURL) { baseURL = aBaseURL; }

    @Override
    protected String baseURL() { return baseURL; }

    @Override
    protected boolean isNull() { return false; }

    @Override
    protected InterstitialAdView getInterstitialAdView() { return interstitialAdView; }

    @Override
    protected String getAppId() { return appId; }
}

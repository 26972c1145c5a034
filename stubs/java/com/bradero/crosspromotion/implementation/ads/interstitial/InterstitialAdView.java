// Stand-in for the cross-promotion SDK's interstitial ad view: a request answers later on the main
// looper with a placeholder interstitial (a full-screen panel with the word "Ad"), present shows it
// over the activity and a tap closes it. It contacts no ad network.
package com.bradero.crosspromotion.implementation.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradero.crosspromotion.implementation.Notifications;
import com.bradero.crosspromotion.implementation.gpn.HtmlAdViewState;
import com.bradero.crosspromotion.implementation.utils.DisplayUtils;
import com.bradero.crosspromotion.implementation.utils.Log;
import com.bradero.crosspromotion.implementation.utils.observing.NotificationService;

import java.io.IOException;

public class InterstitialAdView extends TextView {
    public enum InterstitialResult {
        Presented,
        NotReady
    }

    /**
     * Set by a test: the next request fails (onInterstitialAdFail); the switch then turns off.
     */
    public static volatile boolean failNextRequest;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdViewListener listener;
    private HtmlAdViewState state = HtmlAdViewState.Hidden;
    private boolean requesting;
    private boolean suspended;

    private final Runnable loader = new Runnable() {
        @Override
        public void run() {
            if (state != HtmlAdViewState.Loading || suspended) {
                return;
            }
            if (failNextRequest) {
                failNextRequest = false;
                state = HtmlAdViewState.Hidden;
                Log.w("Interstitial request failed");
                listener.onInterstitialAdFail(InterstitialAdView.this, new IOException("Interstitial request failed"));
            } else {
                state = HtmlAdViewState.Default;
                Log.i("Interstitial received");
                listener.onInterstitialAdReceive(InterstitialAdView.this);
            }
        }
    };

    public InterstitialAdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    public void startRequesting(InterstitialAdViewListener aListener) {
        listener = aListener;
        requesting = true;
        requestNext();
    }

    public void stopRequesting() {
        requesting = false;
        handler.removeCallbacks(loader);
        if (state == HtmlAdViewState.Loading) {
            state = HtmlAdViewState.Hidden;
        }
    }

    /**
     * Requests an interstitial while requesting and none is loading, ready or shown.
     */
    public void requestNext() {
        if (requesting && state == HtmlAdViewState.Hidden) {
            state = HtmlAdViewState.Loading;
            Log.d("Requesting interstitial, params: %s", listener.createInterstitialAdParams());
            handler.post(loader);
        }
    }

    /**
     * A request made while suspended waits until resumed.
     */
    public void setSuspended(boolean aSuspended) {
        Log.d("Interstitial requesting %s", aSuspended ? "suspended" : "resumed");
        suspended = aSuspended;
        if (!suspended && state == HtmlAdViewState.Loading) {
            handler.post(loader);
        }
    }

    public InterstitialResult present(Activity activity) {
        if (state != HtmlAdViewState.Default) {
            Log.w("No interstitial ready to present (%s)", state.name);
            return InterstitialResult.NotReady;
        }
        Point size = DisplayUtils.getDisplaySize(activity);
        activity.addContentView(this, new ViewGroup.LayoutParams(size.x, size.y));
        state = HtmlAdViewState.Presented;
        listener.onInterstitialAdOpen(this);
        return InterstitialResult.Presented;
    }

    private void close() {
        if (state != HtmlAdViewState.Presented) {
            return;
        }
        ((ViewGroup) getParent()).removeView(this);
        state = HtmlAdViewState.Hidden;
        listener.onInterstitialAdClose(this);
        NotificationService.instance().postNotification(Notifications.INTERSTITIAL_CLOSED_NOTIFICATION, this);
    }
}

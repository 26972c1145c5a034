/*
 * Keeps one process-wide promotion object in a static field that starts as a CrossPromotionNull
 * placeholder. initialize swaps in a CrossPromotionImpl built from a context and app id, and
 * destroy tears it down and puts a placeholder back. Callers get the current object through
 * instance() and use it to present interstitials or to start and stop requesting them. isNull
 * tells the placeholder apart from a real implementation, and isInitialized is built on it.
 */
package com.bradero.crosspromotion;

import android.app.Activity;
import android.content.Context;

import com.bradero.crosspromotion.implementation.CrossPromotionImpl;
import com.bradero.crosspromotion.implementation.CrossPromotionNull;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdView;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdViewListener;
import com.bradero.crosspromotion.implementation.utils.Debug;
import com.bradero.crosspromotion.implementation.utils.Log;

import java.util.Map;

public abstract class CrossPromotion {

    /**
     * The code shown never leaves this null: it starts as a placeholder and destroy stores a new
     * one, so callers of instance() can call methods without checking for null.
     */
    private static CrossPromotion instance = new CrossPromotionNull();

    public static void initialize(final Context aContext, final String aAppId)
    {
        if (aContext == null)        throw new NullPointerException("context is null");
        if (aAppId == null)          throw new NullPointerException("appId is null");

        // Expects no earlier initialize without a destroy in between.
        Debug.assertion( instance.isNull());

        instance = new CrossPromotionImpl(aContext, aAppId);
        Log.i("Initialized with app id: %s", aAppId);
    }

    public static void destroy()
    {
        Debug.assertNotNull(instance, "instance");
        // Only a real instance is torn down; calling destroy while the placeholder is in place
        // does nothing.
        if (instance != null && !instance.isNull()) {
            try {
                instance.destroyInstance();
                // Reached only if destroyInstance returned normally; if it throws, the exception
                // is logged and the old instance stays, so isInitialized still reports true.
                instance = new CrossPromotionNull();
                Log.i("Destroyed");
            } catch (Exception e) {
                Log.logException(e, "Error while destroying instance");
            }
        }
    }

    public InterstitialAdView.InterstitialResult present(final Activity aActivity)
    {
        return present(aActivity, null);
    }
    public abstract InterstitialAdView.InterstitialResult present(final Activity aActivity, final Map<String, Object> aOptions);

    public abstract void startRequestingInterstitials(final InterstitialAdViewListener aListener);
    public abstract void stopRequestingInterstitials();

    public static CrossPromotion instance() { return instance; }
    public static boolean isInitialized() { return instance != null && !instance.isNull(); }

    /**
     * Does nothing by default; destroy calls it before restoring the placeholder.
     */
    protected void destroyInstance() {  }

    protected abstract void setAppId(final String aAppId);
    protected abstract void setBaseURL(final String aBaseURL);
    protected abstract String baseURL();
    protected abstract boolean isNull();
    protected abstract InterstitialAdView getInterstitialAdView();
    protected abstract String getAppId();

}

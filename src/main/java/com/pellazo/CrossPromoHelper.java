/*
 * Keeps the current activity and the web view opened by WebViewHelper in static fields, so other
 * helpers can reach them. It also handles the back key for that web view.
 */
package com.pellazo;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class CrossPromoHelper {

    private static Activity mActivity = null;
    public static WebView mWebView = null;

    public static int onBackPressed(){
        try {
            if (mWebView != null) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    // The web view's parent is the RelativeLayout wrapper that WebViewHelper added
                    // with addContentView, and that wrapper sits in the content FrameLayout;
                    // removing the wrapper closes the popup.
                    FrameLayout rootView = (FrameLayout)(mWebView.getParent().getParent());
                    rootView.removeView((View)(mWebView.getParent()));
                    mWebView = null;
                }
                // Returns 1 when the back press went to the web view, by going back or closing it.
                // Returns 0 when there is no web view or an exception occurred.
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return 0;
    }

    public static void setCurrentActivity(Activity aActivity) {
        mActivity = aActivity;
    }

    public static Activity getCurrentActivity() {
        return mActivity;
    }
}

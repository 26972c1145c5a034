/*
 * Shows a URL in a full-screen web view laid over the current activity's content. show posts its
 * work to the UI thread, wraps a WebView in a RelativeLayout and adds that wrapper with
 * addContentView. It then stores the web view in CrossPromoHelper.mWebView, where onBackPressed
 * later goes back in history or removes the wrapper. The two native methods declare entry points
 * implemented in native code.
 */
package com.pellazo;

import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class WebViewHelper {


    public static native void nativeOnCloseClick();
    public static native void nativeOnUrlLoad(String aUrl);

    public static void hide() {

    }

    public static void show(final String aUrl) {
        final String url = aUrl;
        // Views must be built on the UI thread. getCurrentActivity is called here, outside the try
        // block, so an activity must already be set.
        CrossPromoHelper.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    RelativeLayout popwindow = new RelativeLayout(CrossPromoHelper.getCurrentActivity());
                    FrameLayout.LayoutParams popupParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    popwindow.setLayoutParams(popupParams);

                    WebView webView = new WebView(CrossPromoHelper.getCurrentActivity());
                    webView.setScrollContainer(true);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    webView.setLayoutParams(params);
                    // A fixed id lets buttonParams refer to the web view in its ALIGN_TOP rule.
                    webView.setId(666);

                    RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    // These params are built for a button beside the web view.
                    buttonParams.addRule(RelativeLayout.ALIGN_TOP, webView.getId());

                    popwindow.addView(webView);
                    CrossPromoHelper.getCurrentActivity().addContentView(popwindow, popupParams);

                    webView.loadUrl(url);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setWebViewClient(new CrossPromoWebViewClient());
                    // This reference is what lets onBackPressed find the popup; a later show
                    // overwrites it.
                    CrossPromoHelper.mWebView = webView;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

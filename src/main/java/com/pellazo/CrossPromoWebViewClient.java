package com.pellazo;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Reports each URL the promo popup is asked to load to the native side, then lets the web view
 * load it itself.
 */
public class CrossPromoWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        WebViewHelper.nativeOnUrlLoad(url);
        // This is called for navigations the page starts, not for loadUrl calls made in code.
        return false;
    }
}

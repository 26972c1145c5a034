/*
 * Shows a cross-promotion web page inside the host activity. onCreateView builds the page URL from
 * the language, game and platform extras of the activity's intent, or reloads the last finished
 * URL after recreation. A WebViewClient subclass keeps that URL current, hands store and browser
 * links to other apps, and fades a shade over the page while it loads. A WebChromeClient subclass
 * copies the page title into the header. On first creation phones are locked to portrait, and the
 * orientation declared for the activity is restored when the fragment is removed.
 */
package com.lanmenix.RSUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

// This fragment is added automatically to our promo activity.
public class Promo20Fragment extends Fragment implements View.OnClickListener  {
    // Constants
    private static String TAG = Promo20Fragment.class.getSimpleName();
    /**
     * Tag the activity uses when adding this fragment, derived from the class name.
     */
    public static String FRAGMENT_TAG = Promo20Fragment.class.getName() + "-FRAGMENT_TAG";

    // Persistant fields
    private String mCachedURL;

    // UI Fields
    private ImageButton mBackButton;
    private TextView mTitle;
    /**
     * Overlay faded in over the page while it loads.
     */
    private View mShade;
    private WebView mBrowser;
    WebViewClientController mController;

    public void onCreate(Bundle savedInstanceState) {
        // Only on first creation, so a recreated fragment does not request it again; devices below
        // the large screen size are locked to portrait.
        if (savedInstanceState == null)
            if (!isTablet(getActivity()))
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating base layout
        View view = inflater.inflate(R.layout.promo20_layout,container, false);

        // Init UI
        mBackButton = (ImageButton)view.findViewById(R.id.close_action);
        mBackButton.setOnClickListener(this);
        mTitle = (TextView)view.findViewById(R.id.title_text);
        mTitle.setText("Sample Studio");
        mShade = view.findViewById(R.id.shade);
        mBrowser = (WebView)view.findViewById(R.id.browser);
        mBrowser.setWebViewClient(new WebViewClientController());
        mBrowser.setWebChromeClient(new WebChromeClientController());
        // The URL of the last finished page survives recreation through onSaveInstanceState, so a
        // rotated screen reloads where the user was rather than the start page.
        if (savedInstanceState != null)
            mCachedURL = savedInstanceState.getString("mCachedURL");
        if (mCachedURL == null) {
            String lang = getActivity().getIntent().getStringExtra(Promo20Activity.LANGUAGE_EXTRA);
            String gameName = getActivity().getIntent().getStringExtra(Promo20Activity.GAME_IDENTIFIER_EXTRA);
            String platformName = getActivity().getIntent().getStringExtra(Promo20Activity.PLATFORM_EXTRA);
            // Example: platform android, language en and game My Game append
            // android/?lang=en&game=My+Game to the base, since Uri.encode handles path and
            // language while URLEncoder turns spaces into plus signs.
            String url = "https://promo.example/api/xpromo-2.0/";
            url += Uri.encode(platformName) + "/";
            url += "?lang=" + Uri.encode(lang);
            // The game parameter is added only when the extra is present.
            if (gameName != null) {
                try {
                    url += "&game=" + URLEncoder.encode(gameName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Game identifier skipped - cannot urlencode!");
                }
            }
            mBrowser.loadUrl(url);
        }
        else
            mBrowser.loadUrl(mCachedURL);

        return view;
    }

    public void onClick(View view) {
        // The close button finishes the whole activity, not just this fragment.
        if (view.getId() == R.id.close_action)
            getActivity().finish();
    }

    public void onDestroy() {
        // Only when the fragment is being removed, not on a configuration change, is the
        // orientation declared for this activity in its manifest restored.
        if (isRemoving()) {
            // Restore original orientation setting
            try {
                ActivityInfo ai = getActivity().getPackageManager().
                        getActivityInfo(getActivity().getComponentName(),
                                PackageManager.GET_META_DATA);
                getActivity().setRequestedOrientation(ai.screenOrientation);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved before a page has finished loading; recreation then rebuilds the URL
        // from the intent extras.
        if (mCachedURL != null)
            outState.putString("mCachedURL", mCachedURL);
        super.onSaveInstanceState(outState);
    }

    private boolean isTablet(Context context) {
        // Masks out the screen size bits; large and bigger sizes count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    class WebChromeClientController extends WebChromeClient {
        public void onReceivedTitle(WebView view, String title) {
            // Replaces the placeholder header text set in onCreateView with the page's title.
            mTitle.setText(title);
            super.onReceivedTitle(view, title);
        }
    }

    class WebViewClientController extends WebViewClient {
        /**
         * Returning true means this method handled the URL and the WebView does not load it;
         * checks run in order, so a link carrying xpromo_target=browser opens externally even if
         * it is also a store link.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean overriden = false;
            if (url.contains("xpromo_target=browser")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                overriden = true;
            }
            else if (url.contains("play.google.com/store/apps")) {
                String targetPackage = null;
                int i = url.indexOf("details?id=");
                if (i >= 0) {
                    targetPackage = url.substring(i + "details?id=".length());
                }
                if (targetPackage != null) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+targetPackage)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                }
                else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                overriden = true;
            }
            else if (url.contains("www.amazon.com/gp/mas/dl/android?")) {
                // The query string is moved onto the amzn scheme; if that launch throws, overriden
                // stays false and the plain URL is opened instead.
                int i = url.indexOf('?');
                if (i != -1) {
                    String params = url.substring(i+1);
                    try {
                        Intent amazonIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?" + params));
                        startActivity(amazonIntent);
                        overriden = true;
                    }
                    catch (Exception e) {
                    }
                }
                if (!overriden)
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                overriden = true;
            }
            else
                overriden = super.shouldOverrideUrlLoading(view, url);
            // URLs matching none of the cases get the default WebViewClient decision, which leaves
            // them to load in this WebView.
            return overriden;
        }
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            showActivityIndicator(true);
        }
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // Remembered only after a page finishes, so onSaveInstanceState stores the last fully
            // loaded page.
            mCachedURL = url;
            showActivityIndicator(false);
        }
        private void showActivityIndicator(boolean show) {
            if (show) {
                // From API 12 the shade fades to 60% opacity over 200 ms and the end listener pins
                // the final alpha; older versions just toggle visibility.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    mShade.setVisibility(View.VISIBLE);
                    mShade.animate()
                            .alpha(0.6f)
                            .setDuration(200)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    mShade.setAlpha(0.6f);
                                }
                            });
                } else {
                    mShade.setVisibility(View.VISIBLE);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    // Hiding fades to transparent and sets GONE only when the fade ends, so the
                    // shade stays on screen during the fade.
                    mShade.animate()
                            .alpha(0.0f)
                            .setDuration(200)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    mShade.setAlpha(0.0f);
                                    mShade.setVisibility(View.GONE);
                                }
                            });
                } else {
                    mShade.setVisibility(View.GONE);
                }
            }
        }
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // Errors hide the shade at once, without the fade.
            mShade.setVisibility(View.GONE);
            super.onReceivedError(webView, errorCode, description, failingUrl);
        }
    }
}

/*
 * Opens the Twitter web composer for a URL and prompt from the stored activity, then reports the
 * outcome to native code on a new thread. setActivity must come before shareURL. init stores the
 * keys and the identifier sent with each report. logout clears only the keys.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Shares through the tweet composer web intent; the outcome of the tweet itself is not known, so
 * a share that opened the composer is reported as started.
 */
public class ShareTwitter {

    private static String TAG = ShareTwitter.class.getSimpleName();
    private static String sharerId = "twitter";

    private Activity activity;
    String consumerKey;
    String secretKey;
    String identifier;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void init(String consumerKey, String secretKey, String identifier) {
        this.consumerKey = consumerKey;
        this.secretKey = secretKey;
        this.identifier = identifier;
    }

    public void shareURL(String url, String prompt) {
        // Uri.encode percent-escapes both parts so an & or a space in them cannot split the query;
        // a prompt "a&b" becomes a%26b.
        String composer = "https://twitter.com/intent/tweet?text=" + Uri.encode(prompt) + "&url=" + Uri.encode(url);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(composer)));
            report(true, "started");
        } catch (ActivityNotFoundException e) {
            Log.i(TAG, "shareURL: " + e);
            // Thrown when no app handles the view intent; its message becomes the report text.
            report(false, e.getMessage());
        }
    }

    public void logout() {
        // The identifier and activity stay set, so later reports still carry the same identifier.
        consumerKey = null;
        secretKey = null;
    }

    private void report(final boolean posted, final String text) {
        // Copied into a final local at call time so the new thread can read it.
        final String _identifier = identifier;
        // Each report starts its own thread for the native call, keeping it off the caller's
        // thread.
        new Thread(new Runnable() {
            public void run() {
                NativeInterface.nativeGameOnShareDoneResult(sharerId, _identifier, posted, false, text);
            }
        }).start();
    }
}

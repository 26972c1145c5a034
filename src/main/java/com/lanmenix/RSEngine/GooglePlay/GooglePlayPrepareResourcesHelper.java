/*
 * Builds the intents that report expansion-file download events. Each setter replaces the
 * inherited mIntent with a fresh intent whose action is BROADCAST_INTENT_FILTER and whose single
 * Bundle extra marks the event kind. It then returns this so callers can chain the inherited
 * send(). The static getters are the receiving side and read the same extra back from a delivered
 * intent.
 */
package com.lanmenix.RSEngine.GooglePlay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanmenix.RSEngine.PrepareResourcesHelper;

public class GooglePlayPrepareResourcesHelper extends PrepareResourcesHelper {

    // DOWNLOADING EXTRAS
    public static String DOWNLOAD_STARTED_EXTRA = "DOWNLOAD_STARTED_EXTRA";

    public static String DOWNLOAD_STATE_EXTRA = "DOWNLOAD_STATE_EXTRA";
        /**
         * Key of the int state inside the DOWNLOAD_STATE_EXTRA bundle; the indented keys below
         * likewise live inside the DOWNLOAD_PROGRESS_EXTRA bundle.
         */
        public static String DS_STATE_ID = "DS_STATE_ID";

    public static String DOWNLOAD_PROGRESS_EXTRA = "DOWNLOAD_PROGRESS_EXTRA";
        public static String DP_DOWNLOADED_MB_ID = "DP_DOWNLOADED_MB_ID";
        public static String DP_TOTAL_MB_ID = "DP_TOTAL_MB_ID";
        public static String DP_PROGRESS_ID = "DP_PROGRESS_ID";

    public GooglePlayPrepareResourcesHelper(Context ctx) {
        super(ctx);
    }

    GooglePlayPrepareResourcesHelper setDownloadStarted() {
        // Starting from a new intent means a helper reused for a later event never carries extras
        // left over from an earlier one.
        mIntent = new Intent(BROADCAST_INTENT_FILTER);
        mIntent.putExtra(DOWNLOAD_STARTED_EXTRA, new Bundle());
        return this;
    }
    static Bundle getDownloadStartedBundle(Intent ownerIntent) {
        // getBundleExtra returns null for intents of any other event kind, so a receiver can try
        // the three getters in turn to tell events apart.
        return ownerIntent.getBundleExtra(DOWNLOAD_STARTED_EXTRA);
    }

    GooglePlayPrepareResourcesHelper setNewDownloadState(int newState) {
        mIntent = new Intent(BROADCAST_INTENT_FILTER);
        Bundle statBundle = new Bundle();
        statBundle.putInt(DS_STATE_ID, newState);
        mIntent.putExtra(DOWNLOAD_STATE_EXTRA, statBundle);
        return this;
    }
    static Bundle getNewDownloadStateBundle(Intent ownerIntent) {
        return ownerIntent.getBundleExtra(DOWNLOAD_STATE_EXTRA);
    }

    public GooglePlayPrepareResourcesHelper setDownloadProgress(int downloadedMb, int totalMb, float progress) {
        mIntent = new Intent(BROADCAST_INTENT_FILTER);
        Bundle progressBundle = new Bundle();
        progressBundle.putInt(DP_DOWNLOADED_MB_ID, downloadedMb);
        progressBundle.putInt(DP_TOTAL_MB_ID, totalMb);
        progressBundle.putFloat(DP_PROGRESS_ID, progress);
        mIntent.putExtra(DOWNLOAD_PROGRESS_EXTRA, progressBundle);
        return this;
    }
    static Bundle getDownloadProgressBundle(Intent ownerIntent) {
        return ownerIntent.getBundleExtra(DOWNLOAD_PROGRESS_EXTRA);
    }

}

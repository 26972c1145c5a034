/*
 * Turns downloader broadcasts into progress text on the resource preparation screen, then passes
 * the same intent to the base fragment. The started, state and progress bundles are each checked
 * on their own, so one intent can update the display more than once.
 */
package com.lanmenix.RSEngine.GooglePlay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.vending.expansion.downloader.Helpers;
import com.lanmenix.RSEngine.PrepareResourcesDefaultFragment;

public abstract class GooglePlayPrepareResourcesFragment extends PrepareResourcesDefaultFragment {
    private static String TAG = GooglePlayPrepareResourcesFragment.class.getSimpleName();

    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        Bundle startedBundle = GooglePlayPrepareResourcesHelper.getDownloadStartedBundle(intent);
        if (startedBundle != null) {
            setProgress(PrepareResourcesDefaultFragment.ENUM_STRING_IDS.STRING_RWIZ_DOWNLOAD_START, 0f, false);
        }
        Bundle stateBundle = GooglePlayPrepareResourcesHelper.getNewDownloadStateBundle(intent);
        if (stateBundle != null) {
            // The state number is mapped to a downloader string resource, which is shown with
            // progress 0.
            int state = stateBundle.getInt(GooglePlayPrepareResourcesHelper.DS_STATE_ID);

            int statusStringId = Helpers.getDownloaderStringResourceIDFromState(state);
            // The lookup can throw IllegalStateException before the string is available, so that
            // update is skipped.
            try {
                String statusString = getString(statusStringId);
                setProgress(statusString, 0f, false);
            }
            catch (IllegalStateException ex) {
                //ignore exceptions if string is not available yet
            }
        }
        Bundle progressBundle = GooglePlayPrepareResourcesHelper.getDownloadProgressBundle(intent);
        if (progressBundle != null) {
            int downloadedMB = progressBundle.getInt(GooglePlayPrepareResourcesHelper.DP_DOWNLOADED_MB_ID);
            int totalMB = progressBundle.getInt(GooglePlayPrepareResourcesHelper.DP_TOTAL_MB_ID);
            // The 0-to-1 fraction drives the bar, while the MB counts fill the two format
            // arguments; for example, 150 and 600 MB come with a fraction of 0.25.
            float progress_0_1 = progressBundle.getFloat(GooglePlayPrepareResourcesHelper.DP_PROGRESS_ID);

            try {
                String fmt = getLocalizedStatusString(PrepareResourcesDefaultFragment.ENUM_STRING_IDS.STRING_RWIZ_DOWNLOAD_PROGRESS_FORMAT);
                String status = String.format(fmt, downloadedMB, totalMB);
                setProgress(status, progress_0_1, false);
            }
            catch (IllegalStateException ex) {
                //ignore exceptions if string is not available yet
            }
        }

        // Called last, after this subclass has updated the display from the same intent.
        super.onBroadcastReceived(context, intent);
    }
}

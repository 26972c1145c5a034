// Stand-in for the APK expansion downloader's Helpers: expansion file naming, the obb folder, the
// presence check and the text for each download state.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator
                + "obb" + File.separator + c.getPackageName() + File.separator + fileName;
    }

    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        if (file.exists()) {
            if (file.length() == fileSize)
                return true;
            if (deleteFileOnMismatch)
                file.delete();
        }
        return false;
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case 1: return R.string.state_idle;
            case 2: return R.string.state_fetching_url;
            case 3: return R.string.state_connecting;
            case 4: return R.string.state_downloading;
            case 5: return R.string.state_completed;
            case 6: return R.string.state_paused_network_unavailable;
            case 7: return R.string.state_paused_by_request;
            case 8:
            case 10: return R.string.state_paused_wifi_disabled;
            case 9:
            case 11: return R.string.state_paused_wifi_unavailable;
            case 12: return R.string.state_paused_roaming;
            case 13: return R.string.state_paused_network_setup_failure;
            case 14: return R.string.state_paused_sdcard_unavailable;
            case 15: return R.string.state_failed_unlicensed;
            case 16: return R.string.state_failed_fetching_url;
            case 17: return R.string.state_failed_sdcard_full;
            case 18: return R.string.state_failed_cancelled;
            case 19: return R.string.state_failed;
            default: return R.string.state_unknown;
        }
    }
}

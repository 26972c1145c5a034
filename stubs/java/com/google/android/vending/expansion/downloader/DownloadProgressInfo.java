// Stand-in for the APK expansion downloader's progress report: bytes done out of the total.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;

    public DownloadProgressInfo(long overallTotal, long overallProgress) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
    }
}

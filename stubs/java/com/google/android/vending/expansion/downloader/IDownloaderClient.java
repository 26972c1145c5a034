// Stand-in for the APK expansion downloader's client interface: what the downloader service tells
// its client. States are numbered as the library's (5 completed, 15 to 19 failures).
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    int STATE_FAILED_UNLICENSED = 15;
    int STATE_FAILED_CANCELED = 18;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}

// Stand-in for the APK expansion downloader's DownloaderService. Its licence check goes to the
// licence server stand-in, which always refuses, so nothing is ever downloaded: a client that
// connects is told STATE_FAILED_UNLICENSED, and an abort answers STATE_FAILED_CANCELED.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";

    private IDownloaderClient mClient;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    mClient = DownloaderClientMarshaller.CreateProxy(msg.replyTo);
                    Log.i(TAG, "Licence check for " + getPackageName() + ": refused by the licence server");
                    // The library replays its current state and progress to a newly registered
                    // client, whereas this stub sends only this fixed state.
                    mClient.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_UNLICENSED);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_ABORT_DOWNLOAD:
                    Log.i(TAG, "Download aborted");
                    if (mClient != null)
                        mClient.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_CANCELED);
                    break;
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }
}

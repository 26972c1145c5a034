// Stand-in for the APK expansion downloader's DownloaderServiceMarshaller: a client's requests sent
// to the downloader service's messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller {
    private static final String TAG = "DownloaderServiceMarshaller";
    public static final int MSG_REQUEST_ABORT_DOWNLOAD = 1;
    public static final int MSG_REQUEST_CLIENT_UPDATE = 2;

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                // The client's messenger goes in replyTo, whereas the library puts it in the
                // message's data bundle.
                msg.replyTo = clientMessenger;
                send(msg);
            }

            @Override
            public void requestAbortDownload() {
                send(Message.obtain(null, MSG_REQUEST_ABORT_DOWNLOAD));
            }

            private void send(Message msg) {
                try {
                    service.send(msg);
                } catch (RemoteException e) {
                    Log.w(TAG, "Downloader service unreachable", e);
                }
            }
        };
    }
}

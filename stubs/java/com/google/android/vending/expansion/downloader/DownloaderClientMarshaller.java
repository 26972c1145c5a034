// Stand-in for the APK expansion downloader's DownloaderClientMarshaller: starts the downloader
// service, and carries the service's messages to a client (CreateStub) through messengers
// (CreateProxy is the service's side).
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderClientMarshaller {
    private static final String TAG = "DownloaderClientMarshaller";
    public static final int LVL_CHECK_REQUIRED = 1;

    private static final String EXTRA_PENDING_INTENT = "EPI";
    private static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    private static final int MSG_ONDOWNLOADPROGRESS = 11;
    private static final int MSG_ONSERVICECONNECTED = 12;
    private static final String PARAM_OVERALL_TOTAL = "OverallTotal";
    private static final String PARAM_OVERALL_PROGRESS = "OverallProgress";

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass) throws NameNotFoundException {
        return startService(context, new Intent().putExtra(EXTRA_PENDING_INTENT, notificationClient), serviceClass);
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
                                                     Class<?> serviceClass) throws NameNotFoundException {
        return startService(context, notificationClient, serviceClass);
    }

    /** The download is decided by the service's licence check, so the service is always started. */
    private static int startService(Context context, Intent extras, Class<?> serviceClass) throws NameNotFoundException {
        if (serviceClass == null)
            throw new NameNotFoundException("No downloader service class");
        Log.i(TAG, "Starting " + serviceClass.getName());
        context.startService(new Intent(context, serviceClass).putExtras(extras));
        // Fixed result: the library returns NO_DOWNLOAD_REQUIRED (0) when its records show the
        // files are already in place, and DOWNLOAD_REQUIRED (2) when a download is still due.
        return LVL_CHECK_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private boolean mBound;

            // This handler runs on the main looper, whereas the library's stub uses a plain
            // Handler and so handles messages on the thread that built the stub.
            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_ONDOWNLOADSTATE_CHANGED:
                            // The state comes in arg1 and the connected messenger in replyTo, as
                            // CreateProxy here sends them; the library carries both in the
                            // message's data bundle.
                            client.onDownloadStateChanged(msg.arg1);
                            break;
                        case MSG_ONDOWNLOADPROGRESS:
                            Bundle b = msg.getData();
                            client.onDownloadProgress(new DownloadProgressInfo(
                                    b.getLong(PARAM_OVERALL_TOTAL), b.getLong(PARAM_OVERALL_PROGRESS)));
                            break;
                        case MSG_ONSERVICECONNECTED:
                            client.onServiceConnected(msg.replyTo);
                            break;
                    }
                }
            });

            private final ServiceConnection mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            @Override
            public Messenger getMessenger() {
                return mMessenger;
            }

            @Override
            public void connect(Context c) {
                // The service was started before; binding only attaches to it.
                mBound = c.bindService(new Intent(c, serviceClass), mConnection, 0);
            }

            @Override
            public void disconnect(Context c) {
                if (mBound) {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }
        };
    }

    public static IDownloaderClient CreateProxy(final Messenger client) {
        return new IDownloaderClient() {
            @Override
            public void onServiceConnected(Messenger m) {
                Message msg = Message.obtain(null, MSG_ONSERVICECONNECTED);
                msg.replyTo = m;
                send(msg);
            }

            @Override
            public void onDownloadStateChanged(int newState) {
                send(Message.obtain(null, MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
            }

            @Override
            public void onDownloadProgress(DownloadProgressInfo progress) {
                Message msg = Message.obtain(null, MSG_ONDOWNLOADPROGRESS);
                msg.getData().putLong(PARAM_OVERALL_TOTAL, progress.mOverallTotal);
                msg.getData().putLong(PARAM_OVERALL_PROGRESS, progress.mOverallProgress);
                send(msg);
            }

            private void send(Message msg) {
                try {
                    client.send(msg);
                } catch (RemoteException e) {
                    Log.w(TAG, "Downloader client unreachable", e);
                }
            }
        };
    }
}

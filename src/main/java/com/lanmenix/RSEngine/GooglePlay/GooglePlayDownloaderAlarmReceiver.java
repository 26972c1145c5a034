/*
 * Broadcast receiver run by the downloader alarm. It asks the expansion downloader library to
 * start the subclass's download service only if a download is still needed, and it only logs a
 * NameNotFoundException.
 */
package com.lanmenix.RSEngine.GooglePlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public abstract class GooglePlayDownloaderAlarmReceiver extends BroadcastReceiver {

    abstract public Class<?> getGameDownloaderServiceClass();

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, getGameDownloaderServiceClass());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}

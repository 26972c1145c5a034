package com.lanmenix.game;

import com.lanmenix.RSEngine.GooglePlay.GooglePlayDownloaderAlarmReceiver;

/**
 * Restarts the game's downloader service when its alarm fires.
 */
public class DownloaderAlarmReceiver extends GooglePlayDownloaderAlarmReceiver {

    @Override
    public Class<?> getGameDownloaderServiceClass() {
        // DownloaderService.getAlarmReceiverClassName names this receiver in turn.
        return DownloaderService.class;
    }
}

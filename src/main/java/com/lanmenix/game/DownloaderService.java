/*
 * Gives the engine's downloader this game's licence key from resources, a fixed salt, and the
 * alarm receiver class that wakes it.
 */
package com.lanmenix.game;

import com.lanmenix.RSEngine.GooglePlay.GooglePlayDownloaderServiceImpl;
import com.lanmenix.RSEngine.R;

/**
 * The game's expansion-file downloader service.
 */
public class DownloaderService extends GooglePlayDownloaderServiceImpl {

    /**
     * The same array instance is returned on every getSALT call, so writing into it changes what
     * every later caller gets.
     */
    private static final byte[] SALT = new byte[] {
            12, -7, 33, 91, -54, 18, -2, 77, 5, -100, 64, 29, -31, 8, 120, -88, 41, 3, -66, 57
    };

    @Override
    public String getPublicKey() {
        return getString(R.string.gp_licence_key);
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return DownloaderAlarmReceiver.class.getName();
    }
}

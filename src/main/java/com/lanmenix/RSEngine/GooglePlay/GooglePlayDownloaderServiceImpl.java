/*
 * Abstract download service base that leaves the licensing public key, salt and alarm receiver
 * class name to each game subclass.
 */
package com.lanmenix.RSEngine.GooglePlay;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public abstract class GooglePlayDownloaderServiceImpl extends DownloaderService {

    @Override
    abstract public String getPublicKey();

    @Override
    abstract public byte[] getSALT();
    
    @Override
    abstract public String getAlarmReceiverClassName();

}

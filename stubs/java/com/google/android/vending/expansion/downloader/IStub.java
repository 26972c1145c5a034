// Stand-in for the APK expansion downloader's client stub: the client's messenger and its binding
// to the downloader service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}

// Stand-in for Play services' AdvertisingIdClient: a random advertising id kept for the process,
// ad tracking not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

/**
 * Unlike Play services, any thread may call it, it throws nothing, and ad tracking is never
 * limited.
 */
public class AdvertisingIdClient {
    private static final String TAG = "AdvertisingIdClient";
    private static final String ID = UUID.randomUUID().toString();

    public static Info getAdvertisingIdInfo(Context context) {
        Log.i(TAG, "Advertising id: " + ID);
        return new Info(ID, false);
    }

    public static final class Info {
        private final String mId;
        private final boolean mLimitAdTracking;

        Info(String id, boolean limitAdTracking) {
            mId = id;
            mLimitAdTracking = limitAdTracking;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTracking;
        }
    }
}

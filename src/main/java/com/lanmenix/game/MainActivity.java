package com.lanmenix.game;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lanmenix.RSEngine.GooglePlay.GooglePlayMainActivity;
import com.lanmenix.RSEngine.GooglePlay.GooglePlayResourceWizard;
import com.lanmenix.RSEngine.IGameCenter;
import com.lanmenix.RSEngine.PrepareResourcesFragmentBase;
import com.lanmenix.RSEngine.R;

/**
 * The game's launcher activity: names the game's own classes and resources to the engine.
 */
public class MainActivity extends GooglePlayMainActivity {
    private static String TAG = MainActivity.class.getSimpleName();

    /** Archive in the assets unpacked to the unpacked-data path. */
    public static final String DATA_ARCHIVE = "data.zip";
    /** Resource pack in the assets, read in place. */
    public static final String RESOURCE_PACK = "resources.zip";
    /** Byte size of the main expansion file the store delivers. */
    public static final long MAIN_XAPK_SIZE = 185;

    @Override
    public PrepareResourcesFragmentBase createPrepareResourcesFragment() {
        return new PrepareResourcesFragment();
    }

    @Override
    public IGameCenter createGameCenter(Activity activityContext) {
        return new GameCenterStandIn();
    }

    @Override
    public Class<?> getGameDownloaderServiceClass() {
        // This is the same service class that DownloaderAlarmReceiver returns.
        return DownloaderService.class;
    }

    @Override
    public Class<?> getGameNotificationAlarmReceiverClass() {
        return NotificationAlarmReceiver.class;
    }

    @Override
    public String getGPLicenceKey() {
        // This is the same resource that DownloaderService.getPublicKey uses.
        return getString(R.string.gp_licence_key);
    }

    @Override
    public void setupResources(GooglePlayResourceWizard resourceWizard) {
        resourceWizard.AddBuiltInResourceArchive(DATA_ARCHIVE, false);
        resourceWizard.AddBuiltInResourceArchive(RESOURCE_PACK, true);
        // If the package info is missing, versionCode stays 0 and the XAPK is still added with 0.
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "No package info", e);
        }
        // The expansion file is tied to this build's version code and declared as MAIN_XAPK_SIZE
        // bytes.
        resourceWizard.AddDownloadableXAPK(true, versionCode, MAIN_XAPK_SIZE, true);
    }
}

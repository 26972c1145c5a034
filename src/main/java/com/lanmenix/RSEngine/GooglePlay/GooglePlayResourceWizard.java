/*
 * Drives the Google Play expansion-file download for the resource wizard. PrepareResources checks
 * whether every registered XAPK file is already on disk and, if not, starts the downloader service
 * and creates a client stub. The stub connects and disconnects with the fragment's onStart and
 * onStop, and onServiceConnected links the remote service back to this client. State and progress
 * callbacks then become GooglePlayPrepareResourcesHelper events, and completion or failure ends
 * the stage through ResourceWizardHelper. PrepareResources reads the service class set by init and
 * the file list built by AddDownloadableXAPK.
 */
package com.lanmenix.RSEngine.GooglePlay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.lanmenix.RSEngine.DefaultResourceWizard;
import com.lanmenix.RSEngine.ResourceWizardHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GooglePlayResourceWizard extends DefaultResourceWizard implements IDownloaderClient {
    private String TAG = GooglePlayResourceWizard.class.getSimpleName();

    /**
     * Created only once PrepareResources finds a download is needed; while null, the lifecycle
     * connect and disconnect calls do nothing and getMessengerForDownloadSerice returns null.
     */
    private IStub mDownloaderClientStub;
    /**
     * Proxy to the downloader service, set in onServiceConnected; before that it is null, and the
     * abort call in onFinishedDownload then throws and is caught there.
     */
    IDownloaderService mRemoteService;

    /**
     * Stays null until the first AddDownloadableXAPK; a null or empty list counts as fully
     * delivered in ResourcesDelivered.
     */
    private List<XAPKFile> XAPKS = null;
    private Class<?> DownloaderServiceClass = null;

    /**
     * Registers one expansion file to check and download; its file name, derived from the main
     * flag and version, is also handed to AddExtensionResourceArchive together with the caller's
     * flag.
     */
    public void AddDownloadableXAPK(boolean isMain, int version, long fileSize, boolean AddAsExtensionResourceArchive) {
        if (XAPKS == null)
            XAPKS = new ArrayList<XAPKFile>();
        XAPKFile newXAPKFile = new XAPKFile(isMain, version, fileSize);
        XAPKS.add(newXAPKFile);
        AddExtensionResourceArchive(newXAPKFile.getXAPKFileName(mApplicationContext), AddAsExtensionResourceArchive);
    }

    public void init(Class<?> ClsDownloaderService) {
        DownloaderServiceClass = ClsDownloaderService;
    }

    /**
     * On success ends the wizard stage; on failure first asks the service to abort, swallowing any
     * exception, then ends with the given status, or a default message when it is null.
     */
    public void onFinishedDownload(boolean Success, String statusString) {
        if (Success) {
            Log.i(TAG, "Download has finished!");
            ResourceWizardHelper helper = new ResourceWizardHelper(mApplicationContext);
            helper.finishStage().send();
        } else {
            Log.i(TAG, "Download has failed!");
            try {
                mRemoteService.requestAbortDownload();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (statusString == null)
                statusString = "Download has failed";
            ResourceWizardHelper helper = new ResourceWizardHelper(mApplicationContext);
            helper.finishWithError(statusString).send();
        }
    }

    @Override
    public void PrepareResources() {
        // A repeated call while a preparation is in progress is ignored.
        if (isWorking())
            return;
        // All files already present: fall through to the default wizard behaviour without touching
        // the downloader.
        if (ResourcesDelivered(mApplicationContext)) {
            super.PrepareResources();
            return;
        }
        /** GooglePlay prepare logic is here. */

        final Activity activity = getActivity();
        // Without an attached activity nothing happens and startWorking is not called, so a later
        // call can try again.
        if (activity != null) {
            startWorking();

            Intent notifierIntent = new Intent(activity, activity.getClass());
            notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The pending intent relaunches this activity's class, clearing activities above it,
            // and is handed to the service.
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            try {
                // Try starting the download service. The parameter is a PendingIntent
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(activity, pendingIntent, DownloaderServiceClass);

                // A non-zero result means the service has a download to run; the stub created here
                // receives its callbacks and is connected in onStart.
                if (startResult != 0) {
                    Log.i(TAG, "Download is to be started");
                    mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, DownloaderServiceClass);
                } else if (ResourcesDelivered(mApplicationContext)) {
                    Log.i(TAG, "No download required - trying again to PrepareResources");

                    ResourceWizardHelper helper = new ResourceWizardHelper(activity);
                    helper.finishStage().send();
                } else {
                    Log.i(TAG, "No download required - but resources are not delivered? WTF??");
                    ResourceWizardHelper helper = new ResourceWizardHelper(activity);
                    helper.finishWithError("No download required - but resources are not delivered!").send();
                }
            } catch (Exception e) {
                // Any exception from starting the service or creating the stub lands here and ends
                // the wizard with an error carrying its message.
                Log.i(TAG, "No download service class found! WTF??");
                e.printStackTrace();
                ResourceWizardHelper helper = new ResourceWizardHelper(activity);
                helper.finishWithError("No download service class: " + e.getLocalizedMessage()).send();
                return;
            }
        }
    }

    /**
     * True only when every registered file passes XAPKFile.Delivered; the loop stops at the first
     * missing file.
     */
    protected boolean ResourcesDelivered(Context ctx) {
        if (XAPKS != null) {
            for (XAPKFile xf:XAPKS) {
                if (!xf.Delivered(ctx))
                    return false;
            }
            return true;
        }
        else
            return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity has to be a GooglePlayMainActivity or the cast throws
        // ClassCastException; it receives this wizard through setupResources.
        GooglePlayMainActivity activity = (GooglePlayMainActivity)getActivity();
        activity.setupResources(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Pairs with onStop so the stub is bound only while the fragment is started.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(getActivity());
        }
    }

    public Messenger getMessengerForDownloadSerice() {
        return mDownloaderClientStub != null ? mDownloaderClientStub.getMessenger() : null;
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // Links both directions: the proxy lets this client call the service, and onClientUpdated
        // gives the service the stub's messenger for callbacks; only after that is the
        // download-started event sent.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(getMessengerForDownloadSerice());

        new GooglePlayPrepareResourcesHelper(mApplicationContext)
                .setDownloadStarted()
                .send();
    }

    /**
     * Last state seen, starting at -1; a callback repeating the previous state is dropped, so a
     * sequence a, a, b handles a once and then b.
     */
    int prevState = -1;
    public void onDownloadStateChanged(int newState) {
        if (prevState != newState) {
            // The state the log labels STATE_COMPLETED finishes successfully without looking up a
            // state string.
            if (newState == 5) {
                Log.i(TAG, String.format("onDownloadStateChanged==IDownloaderClient.STATE_COMPLETED (%d)", newState));
                onFinishedDownload(true, null);
            }
            else {
                String localizedStateText = null;
                try {
                    // If the lookup throws, for example for a state with no string, the text stays
                    // null and the failure branches fall back to the state's name.
                    localizedStateText = mApplicationContext.getResources().getString(Helpers.getDownloaderStringResourceIDFromState(newState));
                } catch (Exception e) {
                    Log.w(TAG, String.format("State string was not found for state: %d", newState));
                }

                // Each listed failure state ends the download through onFinishedDownload; every
                // other state is forwarded as a state event carrying DS_STATE_ID.
                if (newState == 19 /*IDownloaderClient.STATE_FAILED*/) {
                    Log.i(TAG, "onDownloadStateChanged==IDownloaderClient.STATE_FAILED");
                    if (localizedStateText == null) localizedStateText = "STATE_FAILED";
                    onFinishedDownload(false, localizedStateText);
                } else if (newState == IDownloaderClient.STATE_FAILED_CANCELED) {
                    Log.i(TAG, "onDownloadStateChanged==IDownloaderClient.STATE_FAILED_CANCELED");
                    if (localizedStateText == null) localizedStateText = "STATE_FAILED_CANCELED";
                    onFinishedDownload(false, localizedStateText);
                } else if (newState == 16 /*IDownloaderClient.STATE_FAILED_FETCHING_URL*/) {
                    Log.i(TAG, "onDownloadStateChanged==IDownloaderClient.STATE_FAILED_FETCHING_URL");
                    if (localizedStateText == null) localizedStateText = "STATE_FAILED_FETCHING_URL";
                    onFinishedDownload(false, localizedStateText);
                } else if (newState == 17 /*IDownloaderClient.STATE_FAILED_SDCARD_FULL*/) {
                    Log.i(TAG, "onDownloadStateChanged==IDownloaderClient.STATE_FAILED_SDCARD_FULL");
                    if (localizedStateText == null) localizedStateText = "STATE_FAILED_SDCARD_FULL";
                    onFinishedDownload(false, localizedStateText);
                } else if (newState == 15 /*IDownloaderClient.STATE_FAILED_UNLICENSED*/) {
                    Log.i(TAG, "onDownloadStateChanged==IDownloaderClient.STATE_FAILED_UNLICENSED");
                    if (localizedStateText == null) localizedStateText = "STATE_FAILED_UNLICENSED";
                    onFinishedDownload(false, localizedStateText);
                } else {
                    new GooglePlayPrepareResourcesHelper(mApplicationContext)
                            .setNewDownloadState(newState)
                            .send();
                }
            }
        }
        // Recorded even for terminal states, so a repeated completion or failure callback is not
        // acted on twice.
        prevState = newState;
    }

    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Fraction from 0 to 1 computed in float; a zero total yields NaN or Infinity instead of
        // throwing.
        float progress_0_1 = (float)progress.mOverallProgress / progress.mOverallTotal;

        GooglePlayPrepareResourcesHelper helper = new GooglePlayPrepareResourcesHelper(mApplicationContext);
        // Byte counts become whole megabytes by truncating division: 52,428,800 of 104,857,600
        // bytes reports 50 of 100 MB with fraction 0.5, and 1,572,863 bytes reports 1 MB.
        helper.setDownloadProgress(
                (int) (progress.mOverallProgress / 1024 / 1024),
                (int) (progress.mOverallTotal / 1024 / 1024),
                progress_0_1);
        helper.send();
    }

    /**
     * Describes one expected expansion file; its fields are fixed at construction.
     */
    class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        private String TAG = "ResourceWizard.XAPKFile";

        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }

        public boolean Delivered(Context ctx) {
            String fileName = getXAPKFileName(ctx);
            boolean fileExists;
            // A negative size skips any size check and only tests for the file at the generated
            // save path; otherwise Helpers.doesFileExist is also given the expected byte size.
            if (mFileSize < 0) {
                File fileForNewFile = new File(Helpers.generateSaveFileName(ctx, fileName));

                fileExists = fileForNewFile.exists();
            } else {
                Log.i(TAG, "Delivered? FileName=" + fileName);
                fileExists = Helpers.doesFileExist(ctx, fileName, mFileSize, false);
            }
            return fileExists;
        }

        public String getXAPKFileName(Context ctx) {
            return Helpers.getExpansionAPKFileName(ctx, mIsMain, mFileVersion);
        }
    }

}

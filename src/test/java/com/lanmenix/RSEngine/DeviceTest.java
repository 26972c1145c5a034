/*
 * Drives the engine's static NativeInterface entry points on a started game activity under
 * Robolectric. It checks what reaches the UI, the media store and started intents, and the values
 * returned to the engine. Tests idle the main looper after UI calls so their posted work runs
 * before anything is inspected. Results the engine receives asynchronously are read back from
 * EngineJournal, which records callback calls by name with their arguments. Device facts are
 * shaped by Robolectric qualifiers and by shadows set inside each test.
 */
package com.lanmenix.RSEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lanmenix.game.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import rsengine.standin.EngineJournal;
import rsengine.standin.GameDevice;

/** Message box, activity indicator, media store, launchUrl and device facts on the started game. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * Kept so the teardown can take the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        EngineJournal.clear();
        controller = GameDevice.startGame(true);
        activity = controller.get();
        // Cleared again after start-up, so callbacks made while the game starts do not match the
        // awaits in the tests.
        EngineJournal.clear();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    /**
     * Runs everything posted to the main looper; the UI calls below take effect only after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messageBoxButtonReportsIndexAndPointer() throws Exception {
        NativeInterface.showMessageBox("Title", "Text", "Yes", "No", "Later", 0x7f00123456L);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Text", shadowOf(dialog).getMessage().toString());
        // A back press leaves the dialog open, so a choice must come from a button.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button is the third, so index 2, and the long value passed in comes back
        // unchanged in the callback.
        EngineJournal.Call call = EngineJournal.await("nativeMessageBoxCallback", 5000);
        assertEquals("nativeMessageBoxCallback(2, " + 0x7f00123456L + ")", String.valueOf(call));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void messageBoxShowsOnlyGivenButtonsAndIndexFollowsTheArgument() throws Exception {
        // Title, text and two of the labels are null; only the negative label is given, so the
        // other buttons are hidden.
        NativeInterface.showMessageBox(null, null, null, "No", null, 7L);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button reports index 1, its position among the three label arguments, even
        // though it is the only button shown.
        assertEquals("nativeMessageBoxCallback(1, 7)", String.valueOf(EngineJournal.await("nativeMessageBoxCallback", 5000)));
    }

    /**
     * Counts ProgressBars in the view tree recursively, the view itself included.
     */
    private static int spinners(View view) {
        int n = view instanceof ProgressBar ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += spinners(((ViewGroup) view).getChildAt(i));
        }
        return n;
    }

    private int spinners() {
        // Counts only inside the layout that holds the game view.
        return spinners(RSEngineMainActivityHelper.findGameViewLayout(activity));
    }

    @Test
    public void activityIndicatorShowsOnceOverGameViewAndHides() {
        NativeInterface.showActivityIndicator();
        idle();
        assertEquals(1, spinners());
        // A second show while one is showing adds nothing.
        NativeInterface.showActivityIndicator();
        idle();
        assertEquals(1, spinners());
        NativeInterface.hideActivityIndicator();
        idle();
        assertEquals(0, spinners());
        // Hiding removes the spinner without hiding the GL surface.
        assertTrue(RSEngineSurface.shareGLSurface.isShown());
        // A hide right after a show removes it, and a show right after the hide is not lost.
        NativeInterface.showActivityIndicator();
        NativeInterface.hideActivityIndicator();
        NativeInterface.showActivityIndicator();
        idle();
        assertEquals(1, spinners());
    }

    @Test
    public void twoShowsFromTheEngineThreadLeaveOneIndicatorThatOneHideRemoves() throws Exception {
        // Both shows come from a thread other than main and are posted before either runs. After
        // idling there must still be only one spinner, which a single hide removes.
        Thread engine = new Thread(() -> {
            NativeInterface.showActivityIndicator();
            NativeInterface.showActivityIndicator();
        });
        engine.start();
        engine.join();
        idle();
        NativeInterface.hideActivityIndicator();
        idle();
        assertEquals(0, spinners());
    }

    /**
     * Keeps what is written to the media store's first image row (Robolectric's own file for it
     * cannot be closed on Java 17 without --add-opens java.base/java.io).
     */
    private ByteArrayOutputStream mediaStoreRow1() {
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // Row id 1 is where the first inserted image lands, so what the save writes ends up in
        // stored.
        shadowOf(activity.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), stored);
        return stored;
    }

    @Test
    public void imageSavedToMediaStoreReportsItsUrl() throws Exception {
        ByteArrayOutputStream stored = mediaStoreRow1();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG, so decoding succeeds.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        NativeInterface.saveImageToMediaStore("shot-1", png.toByteArray());
        // Callback arguments: success, the content URI of the new row, and the name passed in.
        assertEquals("nativeSaveImageToMediaStoreResult(true, " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1, shot-1)",
                String.valueOf(EngineJournal.await("nativeSaveImageToMediaStoreResult", 5000)));
        assertTrue(stored.size() > 0);
    }

    @Test
    public void bytesThatAreNoImageReportFailure() throws Exception {
        ByteArrayOutputStream stored = mediaStoreRow1();
        // Without this, Robolectric accepts any bytes as image data; with it, the text bytes fail
        // to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decode as a device does
        NativeInterface.saveImageToMediaStore("shot-2", "no image".getBytes("UTF-8"));
        assertEquals("nativeSaveImageToMediaStoreResult(false, null, shot-2)",
                String.valueOf(EngineJournal.await("nativeSaveImageToMediaStoreResult", 5000)));
        // Failure is reported with a null URI, and nothing is written to the row.
        assertEquals(0, stored.size());
    }

    @Test
    public void launchUrlOpensViewIntent() {
        NativeInterface.launchUrl("https://example.com/news?id=1");
        // The URL is passed on as a parsed Uri in a view intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/news?id=1"), intent.getData());
    }

    @Test
    public void launchUrlNothingCanOpenIsOnlyLogged() {
        // Makes starting an activity that nothing resolves fail; launchUrl must catch that and
        // only log under its tag.
        shadowOf(activity.getApplication()).checkActivities(true);
        NativeInterface.launchUrl("unknown-scheme:thing");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("NativeInterface").stream().anyMatch(l -> l.msg.startsWith("Failed to launch URL")));
    }

    private PackageInfo packageInfo() {
        return shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
    }

    @Test
    @Config(qualifiers = "fr-rFR-w360dp-h640dp-xhdpi")
    public void deviceFactsForEngine() throws Exception {
        // The qualifiers give a French locale and a 360x640 dp screen at xhdpi. Both the caches
        // path and the temp path are the cache directory.
        assertEquals(activity.getCacheDir().getAbsolutePath(), NativeInterface.GetCachesPath());
        assertEquals(activity.getCacheDir().getAbsolutePath(), NativeInterface.GetTempPath());
        assertEquals(activity.getApplicationInfo().dataDir, NativeInterface.GetProfilesPath());
        assertTrue(NativeInterface.GetPicturesPath().endsWith("/Pictures"));
        assertEquals("fr", NativeInterface.GetCurrentLanguage());
        // xhdpi is 320 dpi.
        assertEquals(320, NativeInterface.getDPI());
        // Height sits in the upper 16 bits and width in the lower. At 2 px per dp, 640 dp and 360
        // dp give 1280 and 720 px.
        assertEquals((1280L << 16) | 720, NativeInterface.getDeviceResolution());
        // Portrait at rotation 0 is reported as 1; the orientation tests below cover the other
        // three cases.
        assertEquals(1, NativeInterface.getInterfaceOrientation());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // Grants the permission and sets a telephony device id before reading it back.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals("a1b2c3d4", NativeInterface.getAndroidId());
        assertEquals("356938035643809", NativeInterface.getDeviceId());
        assertEquals("02:00:00:00:00:00", NativeInterface.getMacAddress());

        // The advertising id arrives asynchronously, so this polls for it for up to five seconds.
        GameDevice.runUntil(() -> NativeInterface.getAdvertisingId() != null, 5000);
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), NativeInterface.getAdvertisingId());
        assertFalse(NativeInterface.getAdvertisingTrackingLimited());

        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setVersionIncremental("B42");
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setModel("Phone 9");
        // The SDK level comes from the SDK the runner uses, not from the release string set above.
        // The version string joins release and incremental, and the model string joins
        // manufacturer and model.
        assertEquals(35, NativeInterface.getAndroidSDK());
        assertEquals("15 (Build B42)", NativeInterface.getAndroidVersionString());
        assertEquals("Maker Phone 9", NativeInterface.getDeviceModelString());

        String guid = NativeInterface.generateNewGuid();
        // Round-tripping through UUID proves the canonical form, and a second call gives a new
        // value.
        assertEquals(guid, UUID.fromString(guid).toString());
        assertNotEquals(guid, NativeInterface.generateNewGuid());

        // Changes the package manager's own package info in place, so getProductVersionInformation
        // sees the new values.
        packageInfo().versionName = "2.3.1";
        packageInfo().versionCode = 45;
        NativeInterface.VersionInformation v = NativeInterface.getProductVersionInformation();
        assertEquals("com.lanmenix.game", v.getProductId());
        // The packed version matches major << 16 | minor << 8 | patch: 2 * 65536 + 3 * 256 + 1 =
        // 131841. The version string is the name followed by the code in brackets.
        assertEquals(131841L, v.getVersion());
        assertEquals("2.3.1[45]", v.getVersionString());
        assertEquals(1, v.getBuildNumber());
        assertEquals("Lanmenix Game", v.getProductName());

        // Robolectric's default active network is connected.
        assertTrue(NativeInterface.checkInternetConnection());
    }

    @Test
    public void idsTheDeviceDoesNotGiveAreNull() {
        // Without the settings and telephony setup used above, both ids are null.
        assertNull(NativeInterface.getAndroidId());
        assertNull(NativeInterface.getDeviceId());
    }

    @Test
    public void versionPartsMissingOrNotNumericCountAsZero() {
        packageInfo().versionName = "7.x";
        // Major 7 is kept, while the non-numeric minor and the missing patch count as 0, giving 7
        // << 16.
        assertEquals(7L << 16, NativeInterface.getProductVersionInformation().getVersion());
    }

    @Test
    public void orientationFollowsRotationInPortrait() {
        // Rotation 180 in portrait gives 2.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        assertEquals(2, NativeInterface.getInterfaceOrientation());
    }

    @Test
    @Config(qualifiers = "land")
    public void orientationFollowsRotationInLandscape() {
        // In landscape, rotation 0 gives 3 and rotation 270 gives 4.
        assertEquals(3, NativeInterface.getInterfaceOrientation());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        assertEquals(4, NativeInterface.getInterfaceOrientation());
    }

    @Test
    public void noConnectedNetworkMeansNoInternet() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network that is present but disconnected, and no network at all, both count as no
        // internet.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(NativeInterface.checkInternetConnection());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NativeInterface.checkInternetConnection());
    }
}

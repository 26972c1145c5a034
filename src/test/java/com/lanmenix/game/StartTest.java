/*
 * Follows MainActivity's start from preparing resources to a running engine. The data archive is
 * unpacked into DefaultResourceWizard's path and the expansion file is found, or the downloader is
 * started. Meanwhile a prepare screen shows progress, or a failure with a try-again button, and
 * the engine is then given its resource containers. watcher keeps each prepare broadcast sent
 * through LocalBroadcastManager with a snapshot of the watched activity's screen. setUp clears the
 * journal, begins through GameDevice.newProcess and registers watcher; tearDown unregisters it and
 * ends every game in started.
 */
package com.lanmenix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmenix.RSEngine.DefaultResourceWizard;
import com.lanmenix.RSEngine.PrepareResourcesFragmentBase;
import com.lanmenix.RSEngine.PrepareResourcesHelper;
import com.lanmenix.RSEngine.R;
import com.lanmenix.RSEngine.RSEngineSurface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rsengine.standin.EngineJournal;
import rsengine.standin.GameDevice;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The engine calls the first test checks, in order.
     */
    private static final List<String> START_CALLS = Arrays.asList("nativeCreate", "nativeStart", "nativeResume",
            "nativeOGLCreated", "nativeAddResourceContainer", "nativeResize");
    /**
     * The text a failed prepare screen begins with; the reason follows inside the parenthesis.
     */
    private static final String FAILED = "Failed to prepare resources.\r\n(";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller that was started, so tearDown can end the ones still alive.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    /** Each prepare-screen broadcast, and the screen as it was when the broadcast arrived. */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<String> screens = new ArrayList<>();
    /**
     * The activity whose screen the watcher snapshots; while it is null, the watcher records "".
     */
    private Activity watched;
    private final BroadcastReceiver watcher = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both lists grow together in arrival order, so broadcasts.get(i) and screens.get(i)
            // belong together.
            broadcasts.add(intent);
            screens.add(watched == null ? "" : screen(watched));
        }
    };

    @Before
    public void setUp() throws Exception {
        EngineJournal.clear();
        GameDevice.newProcess();
        // Only intents matching PrepareResourcesHelper.BROADCAST_INTENT_FILTER reach the watcher.
        LocalBroadcastManager.getInstance(app).registerReceiver(watcher, new IntentFilter(PrepareResourcesHelper.BROADCAST_INTENT_FILTER));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(watcher);
        for (ActivityController<MainActivity> c : started) close(c);
    }

    /**
     * xhdpi has density 2, which the expected nativeResize below shows as the surface size halved
     * with a scale of 2.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void startWithExpansionFileUnpacksAndShowsGame() throws Exception {
        MainActivity activity = start(true).get();
        File data = new File(DefaultResourceWizard.getUnpackedDataPath(app));
        // Unpacking left the archive's files under the data path.
        assertTrue(new File(data, "data/readme.txt").isFile());
        assertTrue(new File(data, "data/levels/level1.txt").isFile());
        AssetFileDescriptor pack = app.getAssets().openFd(MainActivity.RESOURCE_PACK);
        // The unpacked-apk signature file holds the data archive's length, and later starts
        // compare against it.
        assertEquals(app.getAssets().openFd(MainActivity.DATA_ARCHIVE).getLength(), signature(data));
        assertTrue(GameDevice.gameShown(activity));
        // With the game shown, the prepare fragment is gone.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag(PrepareResourcesFragmentBase.FRAGMENT_TAG));

        List<String> calls = new ArrayList<>();
        for (EngineJournal.Call call : EngineJournal.calls()) {
            // nativeCreate is compared by name only, and the other calls by their text, arguments
            // included.
            if (START_CALLS.contains(call.name)) calls.add(call.name.equals("nativeCreate") ? call.name : call.toString());
        }
        EngineJournal.Call create = EngineJournal.calls("nativeCreate").get(0);
        assertSame(activity, create.arg(0));
        // Argument 2 of nativeCreate is the unpacked data path.
        assertEquals(data.getPath(), create.arg(2));
        RSEngineSurface surface = RSEngineSurface.shareGLSurface;
        assertTrue(surface.getWidth() > 0);
        // Gives the expansion file's path for the expected container 1.
        File obb = GameDevice.installExpansionFile(app);
        // The containers in order: -1 with no path; 0, the APK at the resource pack's offset and
        // length; 1, the expansion file from offset 0 for MAIN_XAPK_SIZE bytes.
        assertEquals(Arrays.asList("nativeCreate", "nativeStart()", "nativeResume()", "nativeOGLCreated()",
                "nativeAddResourceContainer(-1, null, 0, 0)",
                "nativeAddResourceContainer(0, " + app.getPackageResourcePath() + ", " + pack.getStartOffset() + ", " + pack.getLength() + ")",
                "nativeAddResourceContainer(1, " + obb.getPath() + ", 0, " + MainActivity.MAIN_XAPK_SIZE + ")",
                "nativeResize(" + surface.getWidth() / 2 + ", " + surface.getHeight() / 2 + ", 2)"), calls);
    }

    @Test
    public void secondStartDoesNotUnpackAgainUntilArchiveSizeChanges() throws Exception {
        File data = new File(DefaultResourceWizard.getUnpackedDataPath(app));
        File readme = new File(data, "data/readme.txt");
        // The first start unpacks; deleting readme then shows whether a later start unpacks again.
        close(start(true));
        assertTrue(readme.delete());

        ActivityController<MainActivity> second = start(true);
        assertTrue(GameDevice.gameShown(second.get()));
        // The signature still equals the archive's length, so the second start skipped unpacking
        // and readme stays gone.
        assertFalse(readme.exists());
        close(second);

        long size = signature(data);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(data, "unpacked-apk-" + MainActivity.DATA_ARCHIVE)));
        // Trace: with an archive of length L, the file now holds L + 1, which no longer matches,
        // so the third start unpacks and readme comes back.
        out.writeLong(size + 1);
        out.close();
        MainActivity third = start(true).get();
        // The screen text is the failure message, showing what appeared instead of the game.
        assertTrue(screen(third), GameDevice.gameShown(third));
        assertTrue(readme.isFile());
    }

    @Test
    public void prepareScreenFollowsUnpackingProgress() throws Exception {
        // Built without setup, so watched is set before the first broadcast can arrive.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        started.add(c);
        watched = c.get();
        // With the expansion file in place, the start goes on to unpacking.
        GameDevice.installExpansionFile(app);
        c.setup();
        // The game gets up to 10000 ms to appear.
        assertTrue(GameDevice.runUntil(() -> GameDevice.gameShown(c.get()), 10000));

        // A broadcast's result shows when the next one arrives.
        int checked = 0;
        // The loop starts at 1 because each broadcast is compared with the screen captured when
        // the next one arrived.
        for (int i = 1; i < broadcasts.size(); i++) {
            Bundle unpacking = PrepareResourcesHelper.getUnpackingProgressBundle(broadcasts.get(i - 1));
            // Broadcasts that carry no unpacking progress are skipped.
            if (unpacking == null) continue;
            // The progress is a fraction cut to a whole percent: 0.456 gives 45.
            int percent = (int) (unpacking.getFloat(PrepareResourcesHelper.UP_PROGRESS_ID) * 100);
            assertEquals("Unpacking resources…|" + percent + "%|", screens.get(i));
            if (percent > 0) checked++;
        }
        // At least one step above 0% must have been seen, so the loop cannot pass on empty or
        // zero-only progress.
        assertTrue(screens.toString(), checked > 0);
    }

    @Test
    public void unpackFailureShowsReasonAndTryAgainUnpacks() throws Exception {
        File data = new File(DefaultResourceWizard.getUnpackedDataPath(app));
        data.getParentFile().mkdirs();
        // A plain file where the data folder belongs makes unpacking fail.
        assertTrue(data.createNewFile()); // a file where the data folder belongs
        MainActivity activity = start(true).get();
        assertTrue(GameDevice.tryAgainShown(activity));
        String shown = screen(activity);
        // The screen shows the prefix, the unpack reason with the archive name, 0% and the
        // try-again button.
        assertTrue(shown, shown.startsWith(FAILED + "Failed to unpack: " + MainActivity.DATA_ARCHIVE + " ("));
        assertTrue(shown, shown.endsWith(")|0%|try again"));
        // The reason shown comes from the unpack failure, not from a null dereference.
        assertFalse(shown, shown.contains("NullPointerException") || shown.contains("Cannot invoke"));

        // Once that file is gone, try again unpacks and the game appears.
        assertTrue(data.delete());
        activity.findViewById(R.id.btTryAgain).performClick();
        assertTrue(GameDevice.runUntil(() -> GameDevice.gameShown(activity), 10000));
        assertTrue(new File(data, "data/readme.txt").isFile());
    }

    @Test
    public void missingExpansionFileStartsDownloaderWhichIsRefused() throws Exception {
        // This test installs no expansion file, so the start needs the downloader.
        DownloaderService service = GameDevice.prepareDownloaderService(app);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(c);
        MainActivity activity = c.get();
        // The first service the start asks for is DownloaderService.
        assertEquals(DownloaderService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        // The started services are run on each round until the try-again button appears, for up to
        // 10000 ms.
        assertTrue(GameDevice.runUntil(() -> {
            GameDevice.runStartedServices(app, service);
            return GameDevice.tryAgainShown(activity);
        }, 10000));
        // One service connection stays bound.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        List<String> reasons = new ArrayList<>();
        boolean downloadStarted = false;
        for (Intent i : broadcasts) {
            // Failure reasons are collected in order, and any broadcast carrying
            // DOWNLOAD_STARTED_EXTRA marks that the download began.
            Bundle failed = PrepareResourcesHelper.getFailedBundle(i);
            if (failed != null) reasons.add(failed.getString(PrepareResourcesHelper.F_ERROR_REASON_ID));
            downloadStarted |= i.hasExtra("DOWNLOAD_STARTED_EXTRA");
        }
        assertTrue(downloadStarted);
        String refused = app.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed);
        // The first reason is the downloader library's unlicensed-state text.
        assertEquals(refused, reasons.get(0));
        String shown = screen(activity);
        assertTrue(shown, shown.startsWith(FAILED) && shown.endsWith(")|0%|try again"));
        // The failed start unpacked nothing, so no data folder exists.
        assertFalse(new File(DefaultResourceWizard.getUnpackedDataPath(app), "data").exists());
    }

    @Test
    public void tryAgainWithExpansionFileInPlaceReachesGame() throws Exception {
        // Without the expansion file, the start ends at try again.
        MainActivity activity = start(false).get();
        assertTrue(GameDevice.tryAgainShown(activity));
        File obb = GameDevice.installExpansionFile(app);
        activity.findViewById(R.id.btTryAgain).performClick();
        assertTrue(GameDevice.runUntil(() -> GameDevice.gameShown(activity), 10000));
        GameDevice.driveGameView();
        // nativeOGLCreated must arrive within 1000 ms of driving the view.
        assertNotNull(EngineJournal.await("nativeOGLCreated", 1000));
        // The third container, index 2 in the journal, is the expansion file just installed, read
        // from offset 0 for MAIN_XAPK_SIZE bytes.
        assertEquals("nativeAddResourceContainer(1, " + obb.getPath() + ", 0, " + MainActivity.MAIN_XAPK_SIZE + ")",
                EngineJournal.calls("nativeAddResourceContainer").get(2).toString());
    }

    private ActivityController<MainActivity> start(boolean withExpansionFile) throws Exception {
        // The controller is recorded for tearDown and its activity becomes watched, so the watcher
        // snapshots this game's screen.
        ActivityController<MainActivity> c = GameDevice.startGame(withExpansionFile);
        started.add(c);
        watched = c.get();
        return c;
    }

    private static ActivityController<MainActivity> close(ActivityController<MainActivity> c) {
        // Skips a game that is already destroyed.
        if (!c.get().isDestroyed()) c.pause().stop().destroy();
        return c;
    }

    private static long signature(File data) throws Exception {
        // Reads the long at the start of unpacked-apk-<DATA_ARCHIVE>; the finally block closes the
        // stream even if readLong fails.
        DataInputStream in = new DataInputStream(new FileInputStream(new File(data, "unpacked-apk-" + MainActivity.DATA_ARCHIVE)));
        try {
            return in.readLong();
        } finally {
            in.close();
        }
    }

    /** Text, bar and try-again button of the prepare screen: "text|n%|try again". */
    static String screen(Activity a) {
        TextView text = a.findViewById(R.id.tvProgress);
        // Once the game view replaces the prepare screen there is no tvProgress, so "" is
        // returned.
        if (text == null) return "";
        ProgressBar bar = a.findViewById(R.id.pbProgress);
        View button = a.findViewById(R.id.btTryAgain);
        // An invisible button leaves the last part empty, as in "Unpacking resources…|45%|".
        return text.getText() + "|" + bar.getProgress() + "%|" + (button.getVisibility() == View.VISIBLE ? "try again" : "");
    }
}

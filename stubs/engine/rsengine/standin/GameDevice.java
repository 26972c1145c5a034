// Stand-in for the device and the store around the game under Robolectric: installs the
// expansion file as a store install does, plays the system's part for the downloader service and
// the GL driver's part for the game view, and reads and saves what the screen shows.
package rsengine.standin;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.lanmenix.RSEngine.GameViewFragment;
import com.lanmenix.RSEngine.RSEngineRenderer;
import com.lanmenix.RSEngine.RSEngineSurface;
import com.lanmenix.game.DownloaderService;
import com.lanmenix.game.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class GameDevice {

    private GameDevice() {
    }

    /** Puts the main expansion file (a small resource pack) in the obb folder; returns it. */
    public static File installExpansionFile(Context context) throws Exception {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        File file = new File(Helpers.generateSaveFileName(context, Helpers.getExpansionAPKFileName(context, true, versionCode)));
        file.getParentFile().mkdirs();
        byte[] data = "Placeholder expansion resources.\n".getBytes("UTF-8");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        ZipEntry entry = new ZipEntry("expansion/info.txt");
        entry.setMethod(ZipEntry.STORED);
        entry.setTime(0);
        entry.setSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
        zip.close();
        return file;
    }

    /**
     * Starts from a new process's state where Robolectric keeps it across tests: the support
     * library's LocalBroadcastManager, whose receivers (earlier activities' wizards) would
     * otherwise hear this run's broadcasts.
     */
    public static void newProcess() throws Exception {
        java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Registers the downloader service for binding, as the system would when the client binds it. */
    public static DownloaderService prepareDownloaderService(Application app) {
        DownloaderService service = Robolectric.buildService(DownloaderService.class).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloaderService.class), service.onBind(new Intent(app, DownloaderService.class)));
        return service;
    }

    /** Starts each service the app asked to start, as the system would. */
    public static void runStartedServices(Application app, DownloaderService service) {
        ShadowApplication shadow = Shadows.shadowOf(app);
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            if (intent.getComponent() != null && DownloaderService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /**
     * Launches MainActivity as the device does (with or without the expansion file in place), runs
     * the wizard until the game view or the try-again button shows, and plays the GL driver's part
     * when the game view is there. Returns the controller of the running activity.
     */
    public static ActivityController<MainActivity> startGame(boolean withExpansionFile) throws Exception {
        newProcess();
        final Application app = RuntimeEnvironment.getApplication();
        if (withExpansionFile) installExpansionFile(app);
        final DownloaderService downloader = prepareDownloaderService(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        runWizard(app, downloader, controller.get());
        return controller;
    }

    /**
     * Runs the started activity's wizard, playing the system's part for the downloader service,
     * until the game view or the try-again button shows; drives the game view when it is there.
     * Returns whether the game view shows.
     */
    public static boolean runWizard(final Application app, final DownloaderService downloader, final MainActivity activity) throws Exception {
        runUntil(() -> {
            runStartedServices(app, downloader);
            return gameShown(activity) || tryAgainShown(activity);
        }, 20000);
        if (!gameShown(activity)) return false;
        driveGameView();
        return true;
    }

    public static boolean gameShown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag(GameViewFragment.FRAGMENT_TAG) != null;
    }

    public static boolean tryAgainShown(Activity activity) {
        View button = activity.findViewById(activity.getResources().getIdentifier("btTryAgain", "id", activity.getPackageName()));
        return button != null && button.isShown();
    }

    /** Runs the main looper, letting background threads work, until the condition holds or time runs out. */
    public static boolean runUntil(java.util.concurrent.Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    /** Plays the GL driver's part for the current game view: surface created, sized, one frame. */
    public static void driveGameView() {
        RSEngineSurface surface = RSEngineSurface.shareGLSurface;
        RSEngineRenderer renderer = surface.getRender();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, surface.getWidth(), surface.getHeight());
        renderer.onDrawFrame(null);
    }

    /** The texts, buttons and progress bars shown, one line each. */
    public static String describe(View view) {
        StringBuilder sb = new StringBuilder();
        describe(view, sb);
        return sb.toString();
    }

    private static void describe(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) {
            sb.append("  [button] ").append(((Button) view).getText()).append('\n');
        } else if (view instanceof TextView) {
            sb.append("  [text] ").append(((TextView) view).getText().toString().replace("\r\n", " / ")).append('\n');
        } else if (view instanceof ProgressBar) {
            sb.append("  [progress] ").append(((ProgressBar) view).getProgress()).append('%').append('\n');
        } else if (view instanceof RSEngineSurface) {
            sb.append("  [game view] ").append(view.getWidth()).append('x').append(view.getHeight()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), sb);
        }
    }

    /** Draws the activity's window into a PNG. */
    public static File saveScreen(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0) {
            // Not on a window yet: lay the content out at the display's size.
            root = activity.findViewById(android.R.id.content);
            android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screens.dir", "target"), name + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}

// The start: launches the game as a device would, under Robolectric with the engine stand-in.
// Run by the README's start command (not part of the test run):
//   mvn test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false [-Dlauncher.expansion=false]
package rsengine.standin;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.lanmenix.RSEngine.PrepareResourcesHelper;
import com.lanmenix.game.DownloaderService;
import com.lanmenix.game.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean expansion = !"false".equals(System.getProperty("launcher.expansion"));
        if (expansion) {
            java.io.File obb = GameDevice.installExpansionFile(app);
            System.out.println("store: expansion file installed at " + obb + " (" + obb.length() + " bytes)");
        } else {
            System.out.println("store: no expansion file installed");
        }
        DownloaderService downloader = GameDevice.prepareDownloaderService(app);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        final MainActivity activity = controller.get();
        // The prepare screen is shown while the wizard unpacks: at its second progress report, the
        // screen shows the first.
        final int[] reports = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (PrepareResourcesHelper.getUnpackingProgressBundle(intent) != null && ++reports[0] == 2) {
                    try {
                        show(activity, "screen-1-prepare");
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }, new IntentFilter(PrepareResourcesHelper.BROADCAST_INTENT_FILTER));
        controller.setup();

        if (GameDevice.runWizard(app, downloader, activity)) {
            show(activity, "screen-2-game");
        } else {
            show(activity, "screen-2-failed");
        }

        System.out.println("engine journal:");
        for (EngineJournal.Call call : EngineJournal.calls()) {
            System.out.println("  " + call);
        }
        controller.pause().stop().destroy();
    }

    private static void show(MainActivity activity, String name) throws Exception {
        System.out.println("screen " + name + ":");
        System.out.print(GameDevice.describe(activity.getWindow().getDecorView()));
        System.out.println("  saved " + GameDevice.saveScreen(activity, name));
    }
}

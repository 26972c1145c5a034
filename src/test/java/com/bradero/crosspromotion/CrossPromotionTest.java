/*
 * Robolectric tests of the cross-promotion facade's life cycle, the log level filter, the
 * foreground checker's notifications and the display size helper. Each test starts and ends with
 * the facade destroyed and the level back at Info. Log output is read back through ShadowLog,
 * counting only entries whose tag starts with CP/.
 */
package com.bradero.crosspromotion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;

import com.bradero.crosspromotion.implementation.Notifications;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdView;
import com.bradero.crosspromotion.implementation.utils.DisplayUtils;
import com.bradero.crosspromotion.implementation.utils.ForegroundChecker;
import com.bradero.crosspromotion.implementation.utils.Log;
import com.bradero.crosspromotion.implementation.utils.observing.NotificationObserver;
import com.bradero.crosspromotion.implementation.utils.observing.NotificationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rsengine.standin.GameDevice;

@RunWith(RobolectricTestRunner.class)
public class CrossPromotionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after each test, so no instance or level leaks from one test to the
     * next in any order.
     */
    @Before
    @After
    public void reset() {
        CrossPromotion.destroy();
        Log.setLogLevel(Log.LogLevel.Info);
    }

    /**
     * Matches by message prefix, so text after it, such as the stack trace Debug appends to an
     * assertion message, does not matter.
     */
    private static int logged(String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (item.tag.startsWith("CP/") && item.msg.startsWith(text)) n++;
        return n;
    }

    @Test
    public void facadeIsTheNullObjectOutsideInitializeAndDestroy() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(CrossPromotion.isInitialized());
        // Before initialize the facade answers with the null object, so present reports NotReady
        // instead of failing.
        assertEquals(InterstitialAdView.InterstitialResult.NotReady, CrossPromotion.instance().present(activity));

        CrossPromotion.initialize(app, "app-1");
        CrossPromotion first = CrossPromotion.instance();
        assertTrue(CrossPromotion.isInitialized());
        assertEquals("app-1", first.getAppId());
        // A second initialize is not refused: Debug logs one failed assertion, and the new id
        // replaces the old instance.
        CrossPromotion.initialize(app, "app-2");
        assertEquals(1, logged("Assertion failed"));
        assertEquals("app-2", CrossPromotion.instance().getAppId());
        first.destroyInstance();

        CrossPromotion.destroy();
        assertFalse(CrossPromotion.isInitialized());
        // After destroy, instance() hands back the null object rather than null.
        assertTrue(CrossPromotion.instance().isNull());
        // Both arguments are required: a null context or a null app id throws
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> CrossPromotion.initialize(null, "app"));
        assertThrows(NullPointerException.class, () -> CrossPromotion.initialize(app, null));
    }

    @Test
    public void logLevelsFilterInTheEnumsOrder() {
        // Log tags its entries CP/ plus the thread's name, so this reads back only this thread's
        // entries.
        String tag = "CP/" + Thread.currentThread().getName();
        Log.setLogLevel(Log.LogLevel.Warn);
        Log.i("info");
        Log.d("debug");
        // Format arguments are applied: "warn %d" with 1 logs "warn 1".
        Log.w("warn %d", 1);
        // The false first argument keeps this call out of the log even though Warn is enabled.
        Log.w(false, "not asked");
        Log.e("error");
        Log.logCrit("crit");
        Log.setLogLevel(Log.LogLevel.None);
        // None silences even crit.
        Log.logCrit("silent");
        Log.setLogLevel(Log.LogLevel.Info);
        // At Info a null message is logged as the text null, while debug stays filtered out.
        Log.i((String) null);
        Log.d("debug");

        List<String> shown = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Entries that start with the level-change text are dropped, so only the calls above
            // are compared.
            if (!item.msg.startsWith("PlacePlay log level")) shown.add(item.type + " " + item.msg);
        }
        // Android priorities are 4 INFO, 5 WARN and 6 ERROR; crit logs at ERROR like e, and info
        // and debug fell below Warn.
        assertEquals(Arrays.asList("5 warn 1", "6 error", "6 crit", "4 null"), shown);
    }

    /**
     * Fakes the running process list with this app at the given importance; 100 is
     * IMPORTANCE_FOREGROUND and 400 is IMPORTANCE_BACKGROUND.
     */
    private void importance(int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        info.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    @Test
    public void foregroundCheckerPostsOnlyFlipsAndStopsWithoutItsContext() throws Exception {
        // Copy-on-write, since posts may arrive from another thread while the test reads the list.
        List<Object> posted = new CopyOnWriteArrayList<Object>();
        NotificationObserver observer = (name, data) -> posted.add(data);
        NotificationService.instance().registerObserver(Notifications.SUSPEND_RESUME_NOTIFICATION, observer);
        importance(100);
        ForegroundChecker checker = new ForegroundChecker(app, 10);
        checker.start();
        // Starting in the foreground posts nothing; only changes of state are posted.
        Thread.sleep(100);
        importance(400);
        // Moving to the background posts false exactly once.
        assertTrue(GameDevice.runUntil(() -> posted.size() == 1, 5000));
        Thread.sleep(100);
        importance(100);
        assertTrue(GameDevice.runUntil(() -> posted.size() == 2, 5000));
        checker.stop();
        NotificationService.instance().unregisterObserver(Notifications.SUSPEND_RESUME_NOTIFICATION, observer);
        // Back in the foreground true is posted, giving false then true and no repeats.
        assertEquals(Arrays.<Object>asList(false, true), posted);

        // Its application context (held weakly) goes away: the checker stops.
        Context[] appContext = {new ContextWrapper(app)};
        // getApplicationContext reads through the array, so nulling the slot after construction
        // lets that wrapper be collected once nothing else holds it.
        new ForegroundChecker(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return appContext[0];
            }
        }, 10).start();
        appContext[0] = null;
        // Forces a collection on each poll until the checker logs its stop message.
        assertTrue(GameDevice.runUntil(() -> {
            System.gc();
            return logged("Stop foreground checker: context is lost") == 1;
        }, 5000));
        // Waiting again and finding the message only once shows the checker stopped instead of
        // logging on each later run.
        Thread.sleep(100);
        assertEquals(1, logged("Stop foreground checker: context is lost"));
    }

    @Test
    @Config(qualifiers = "w400dp-h600dp-hdpi")
    public void displaySizeIsTheDisplaysInPixels() {
        // hdpi scales by 1.5, so the 400 by 600 dp screen is 600 by 900 pixels.
        Point size = DisplayUtils.getDisplaySize(app);
        assertEquals(600, size.x);
        assertEquals(900, size.y);
    }
}

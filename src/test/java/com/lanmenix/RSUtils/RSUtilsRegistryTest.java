/*
 * Checks that RSUtils' registry takes each managed service through the game activity's life cycle.
 * A service can be added before the game starts, later from another thread, or from the UI thread.
 * A service that takes the back press keeps the game open, and a second test follows the Flurry
 * session and event calls. RSUtils.instance() is one object per process, so resetRSUtils clears it
 * and the engine journal before and after each test. RSUtilsTrackingTest reuses resetRSUtils and
 * addLate.
 */
package com.lanmenix.RSUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.flurry.android.FlurryAgent;
import com.lanmenix.game.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import rsengine.standin.EngineJournal;
import rsengine.standin.GameDevice;

@RunWith(RobolectricTestRunner.class)
public class RSUtilsRegistryTest {
    private ActivityController<MainActivity> game;

    /** Records the life cycle calls it gets; takes back when told to. */
    static class Recorder implements IRSUtilsManagedService {
        /**
         * A copy-on-write list, since calls arrive on the UI thread and on addLate's adder thread
         * while the test thread reads them.
         */
        final List<String> calls = new CopyOnWriteArrayList<String>();
        /**
         * What onBackPressed answers; true takes the press, which the first test shows keeps the
         * game from finishing and from showing a toast.
         */
        final boolean takesBack;
        /**
         * Set by onCreate, so a test can check which thread brought the service up.
         */
        Thread createThread;

        Recorder(boolean takesBack) { this.takesBack = takesBack; }

        public void onCreate(Activity a) { createThread = Thread.currentThread(); calls.add("create"); }
        public void onStart(Activity a) { calls.add("start"); }
        public void onStop(Activity a) { calls.add("stop"); }
        public void onResume(Activity a) { calls.add("resume"); }
        public void onPause(Activity a) { calls.add("pause"); }
        public void onDestroy(Activity a) { calls.add("destroy"); }
        /**
         * The press is recorded before the answer, so every service that was asked shows "back"
         * whatever it returns.
         */
        public boolean onBackPressed() { calls.add("back"); return takesBack; }
    }

    /** RSUtils.instance() is process-wide and keeps services, Flurry id and activity: start each test on a new one. */
    static void resetRSUtils() throws Exception {
        // Setting mInstance to null by reflection makes the next RSUtils.instance() call build a
        // new object with no services.
        Field instance = RSUtils.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        EngineJournal.clear();
    }

    /** Adds a service to the running game from another thread, as the engine does; fails if the adder stays blocked. */
    static void addLate(String tag, IRSUtilsManagedService service, Runnable... then) throws Exception {
        // The runnables run on the adder thread only after addManagedService returns, so whatever
        // they record lands after the service's own life-cycle calls.
        Thread adder = new Thread(() -> {
            RSUtils.instance().addManagedService(tag, service);
            for (Runnable r : then) r.run();
        });
        // A daemon thread, so an adder that never returns does not keep the test JVM alive.
        adder.setDaemon(true);
        adder.start();
        // Idle the main looper only once the adder waits: a notify that comes before its wait() is lost.
        for (int i = 0; i < 5000 && adder.isAlive() && adder.getState() != Thread.State.WAITING; i++) Thread.sleep(1);
        // The adder gets up to 10000 ms to finish, and a failure message names the tag.
        assertTrue("addManagedService(" + tag + ") returned", GameDevice.runUntil(() -> !adder.isAlive(), 10000));
    }

    /** The first arguments of the journal's calls of that name. */
    static List<Object> events(String name) {
        // Keeps the journal's order: one entry per call with that name, each being the call's
        // argument 0.
        List<Object> events = new ArrayList<Object>();
        for (EngineJournal.Call call : EngineJournal.calls(name)) events.add(call.arg(0));
        return events;
    }

    static void saveScreen(Activity activity, String name) throws Exception {
        // screens.dir becomes the build.dir property, or "target" when that is unset, which is the
        // folder RSUtilsTrackingTest.saveDialog writes into.
        System.setProperty("screens.dir", System.getProperty("build.dir", "target"));
        GameDevice.saveScreen(activity, name);
    }

    @Before
    public void setUp() throws Exception {
        resetRSUtils();
    }

    @After
    public void tearDown() throws Exception {
        resetRSUtils();
    }

    @Test
    public void servicesFollowTheGameLateAddWaitsAndBackIsTaken() throws Exception {
        Recorder early = new Recorder(false);
        RSUtilsMopubBanner banner = new RSUtilsMopubBanner("mopub-banner", true);
        RSUtilsMopubInterstitial interstitial = new RSUtilsMopubInterstitial("mopub-interstitial", true);
        RSUtils.instance().addManagedService("early", early);
        RSUtils.instance().addManagedService("mopubBanner", banner);
        RSUtils.instance().addManagedService("mopubInterstitial", interstitial);
        // true places the expansion file, as StartTest.start's parameter shows, so the game
        // reaches its running state.
        game = GameDevice.startGame(true);
        // A service registered before the start gets create, start and resume as the activity
        // comes up.
        assertEquals(Arrays.asList("create", "start", "resume"), early.calls);

        Recorder late = new Recorder(true);
        // "adder released" comes after resume, so addManagedService returned only once the late
        // service had caught up with the running game.
        addLate("late", late, () -> late.calls.add("adder released"));
        assertEquals(Arrays.asList("create", "start", "resume", "adder released"), late.calls);
        // The service was added from the adder thread, yet it was created on the main looper's
        // thread.
        assertSame(Looper.getMainLooper().getThread(), late.createThread);
        // Added from the UI thread itself, the service is brought up at once and the caller goes on.
        Recorder onUi = new Recorder(false);
        // If the add below has not returned within 5000 ms, the watchdog sets stuck and interrupts
        // this thread to break any wait.
        AtomicBoolean stuck = new AtomicBoolean();
        Thread main = Thread.currentThread(), watchdog = new Thread(() -> {
            try {
                Thread.sleep(5000);
                stuck.set(true);
                main.interrupt();
            } catch (InterruptedException e) {
                // released in time
            }
        });
        watchdog.start();
        RSUtils.instance().addManagedService("onUi", onUi);
        // The interrupt ends the watchdog's sleep inside its empty catch, so stuck stays false;
        // join makes sure the watchdog has stopped before stuck is read.
        watchdog.interrupt();
        watchdog.join();
        assertFalse("addManagedService on the UI thread blocked", stuck.get());
        assertEquals(Arrays.asList("create", "start", "resume"), onUi.calls);
        assertSame(late, RSUtils.instance().getManagedService("late"));
        assertNull(RSUtils.instance().getManagedService("none"));

        // MoPub as given: only a started banner presents.
        banner.presentAd(0, 0);
        // presentAd logs only between StartAd and StopAd: of the three calls only the second
        // counts, so one "presentAd" line is expected.
        banner.StartAd();
        banner.presentAd(0, 0);
        banner.StopAd();
        banner.presentAd(0, 0);
        interstitial.LoadAd();
        interstitial.ShowAd();
        long presented = ShadowLog.getLogsForTag("RSUtilsMopubBanner").stream().filter(l -> l.msg.equals("presentAd")).count();
        assertEquals(1, presented);

        int toasts = ShadowToast.shownToastCount();
        // early answers false and late answers true; with one service taking the press, neither
        // press finishes the game or shows a toast.
        game.get().onBackPressed();
        game.get().onBackPressed();
        assertFalse(game.get().isFinishing());
        assertEquals(toasts, ShadowToast.shownToastCount());

        game.pause().stop().destroy();
        // early saw both presses, then the rest of the life cycle in order.
        assertEquals(Arrays.asList("create", "start", "resume", "back", "back", "pause", "stop", "destroy"), early.calls);
        assertEquals("destroy", late.calls.get(late.calls.size() - 1));
    }

    @Test
    public void flurrySessionsAndEvents() throws Exception {
        // FlurryAgent keeps its counters and event list in static fields, so they are cleared
        // first.
        FlurryAgent.events.clear();
        FlurryAgent.sessionStarts = FlurryAgent.sessionEnds = 0;
        // Neither an event logged before init nor init itself before the game starts opens a
        // session, and the early event is missing from the list checked below.
        RSUtils.instance().RSUtilsPromoLogEvent("before-init", "a", null);
        RSUtils.instance().RSUtilsPromoInit("game", "flurry-key");
        assertEquals(0, FlurryAgent.sessionStarts);

        game = GameDevice.startGame(true);
        // Starting the game opens one session; calling init while the game runs opens another,
        // which makes 2.
        assertEquals(1, FlurryAgent.sessionStarts);
        RSUtils.instance().RSUtilsPromoInit("game", "flurry-key");
        assertEquals(2, FlurryAgent.sessionStarts);
        assertEquals("flurry-key", FlurryAgent.sessionKey);

        // Non-null arguments become param1 and param2, both null leave the name alone, and a null
        // name logs nothing: ("level", "3", null) gives "level {param1=3}".
        RSUtils.instance().RSUtilsPromoLogEvent("level", "3", null);
        RSUtils.instance().RSUtilsPromoLogEvent("level", null, "hard");
        RSUtils.instance().RSUtilsPromoLogEvent("level", "3", "hard");
        RSUtils.instance().RSUtilsPromoLogEvent("start", null, null);
        RSUtils.instance().RSUtilsPromoLogEvent(null, "x", "y");
        assertEquals(Arrays.asList("level {param1=3}", "level {param2=hard}", "level {param1=3, param2=hard}", "start"),
                FlurryAgent.events);

        // Stopping ends the session and clears its key; starting again opens a third session.
        game.pause().stop();
        assertEquals(1, FlurryAgent.sessionEnds);
        assertNull(FlurryAgent.sessionKey);
        game.start();
        assertEquals(3, FlurryAgent.sessionStarts);
    }
}

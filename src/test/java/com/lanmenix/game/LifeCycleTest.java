/*
 * Checks that MainActivity passes each life-cycle step both to the engine's native calls, recorded
 * in EngineJournal, and to RSUtils' managed services. It also covers how window focus, a restore
 * after the process was killed, and the back button change this. setUp swaps the contents of
 * RSUtils' static service map for a single recording service, and tearDown puts the old services
 * back. expect runs one step, keeps only the journal calls in ENGINE_STEPS, compares both records
 * in order and clears them. Each expect call therefore checks only what its own step caused.
 */
package com.lanmenix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.lanmenix.RSUtils.IRSUtilsManagedService;
import com.lanmenix.RSUtils.RSUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rsengine.standin.EngineJournal;
import rsengine.standin.GameDevice;

@RunWith(RobolectricTestRunner.class)
public class LifeCycleTest {
    /**
     * The journal names that expect compares; any other call, such as nativeAddResourceContainer,
     * is left out.
     */
    private static final List<String> ENGINE_STEPS = Arrays.asList(
            "nativeCreate", "nativeStart", "nativeResume", "nativePause", "nativeStop", "nativeDestroy");
    /**
     * The toast text shown by a back press that did not finish the game.
     */
    private static final String BACK_AGAIN = "Press back again to exit";

    /** A managed service that records its calls, as the game's services get them. */
    private final List<String> serviceCalls = new ArrayList<>();
    /**
     * What the probe answers to a back press; true takes the press away from the game.
     */
    private boolean takesBack;
    private final IRSUtilsManagedService service = new IRSUtilsManagedService() {
        public void onCreate(Activity a) { serviceCalls.add("onCreate"); }
        public void onStart(Activity a) { serviceCalls.add("onStart"); }
        public void onStop(Activity a) { serviceCalls.add("onStop"); }
        public void onResume(Activity a) { serviceCalls.add("onResume"); }
        public void onPause(Activity a) { serviceCalls.add("onPause"); }
        public void onDestroy(Activity a) { serviceCalls.add("onDestroy"); }
        public boolean onBackPressed() { serviceCalls.add("onBackPressed"); return takesBack; }
    };
    /**
     * The services registered before the test, kept so tearDown can put them back.
     */
    private Map<String, IRSUtilsManagedService> others;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        EngineJournal.clear();
        // RSUtils' registry is static: this test's service alone is registered while it runs.
        others = new HashMap<>(services());
        // services() returns RSUtils' own map, so clearing and filling it changes the registry
        // itself.
        services().clear();
        services().put("lifecycle-probe", service);
    }

    @After
    public void tearDown() throws Exception {
        // Only a game the test left alive is ended here; lifeCycleReachesEngineAndServices
        // destroys its own.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        services().clear();
        services().putAll(others);
    }

    @Test
    public void lifeCycleReachesEngineAndServices() throws Exception {
        controller = GameDevice.startGame(true);
        // A started game has already been created, started and resumed, so an empty step checks
        // those calls.
        expect(() -> { }, Arrays.asList("nativeCreate", "nativeStart", "nativeResume"),
                Arrays.asList("onCreate", "onStart", "onResume"));
        expect(controller::pause, Arrays.asList("nativePause"), Arrays.asList("onPause"));
        expect(controller::resume, Arrays.asList("nativeResume"), Arrays.asList("onResume"));
        // Losing window focus pauses only the engine; the service is told nothing.
        expect(() -> controller.windowFocusChanged(false), Arrays.asList("nativePause"), Arrays.asList());
        expect(() -> controller.windowFocusChanged(true), Arrays.asList("nativeStart", "nativeResume"), Arrays.asList());
        expect(controller::pause, Arrays.asList("nativePause"), Arrays.asList("onPause"));
        expect(controller::stop, Arrays.asList("nativeStop"), Arrays.asList("onStop"));
        // Restarting and resuming from stopped give both the engine and the service start and
        // resume again.
        expect(() -> controller.restart().resume(), Arrays.asList("nativeStart", "nativeResume"),
                Arrays.asList("onStart", "onResume"));
        List<EngineJournal.Call> calls = expect(() -> controller.pause().stop().destroy(),
                Arrays.asList("nativePause", "nativeStop", "nativeDestroy"), Arrays.asList("onPause", "onStop", "onDestroy"));
        // The third engine call is nativeDestroy, and its argument 0 is the activity itself.
        assertSame(controller.get(), calls.get(2).arg(0));
    }

    @Test
    public void gameViewComesBackAfterTheProcessWasKilled() throws Exception {
        controller = GameDevice.startGame(true);
        Bundle saved = new Bundle();
        // The state is saved first, then the activity is torn down.
        controller.saveInstanceState(saved).pause().stop().destroy();
        // Writing the Bundle into a Parcel and reading it back keeps only what a killed process
        // would keep; reading starts at position 0 and the parcel is recycled afterwards.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        EngineJournal.clear();
        // A new activity set up with the restored state must show the game view, not the prepare
        // screen.
        controller = Robolectric.buildActivity(MainActivity.class).setup(restored);
        assertTrue(GameDevice.gameShown(controller.get()));
        GameDevice.driveGameView();
        // Driving the view adds three resource containers, the same -1, 0 and 1 that StartTest
        // checks.
        assertEquals(3, EngineJournal.calls("nativeAddResourceContainer").size());
    }

    @Test
    public void resumeWithoutFocusWaitsForFocusToResumeEngine() throws Exception {
        controller = GameDevice.startGame(true);
        // Clearing here leaves the start's calls out of the checks below.
        EngineJournal.clear();
        serviceCalls.clear();
        // Resumed without window focus: the engine resumes only once focus comes back.
        expect(() -> controller.windowFocusChanged(false).pause().resume(), Arrays.asList("nativePause", "nativePause"),
                Arrays.asList("onPause", "onResume"));
        // Trace: losing focus pauses the engine, the pause pauses it again, and the resume without
        // focus passes nothing on. Only the return of focus starts and resumes the engine.
        expect(() -> controller.windowFocusChanged(true), Arrays.asList("nativeStart", "nativeResume"), Arrays.asList());
    }

    @Test
    public void secondBackWithinWindowFinishes() throws Exception {
        controller = GameDevice.startGame(true);
        MainActivity activity = controller.get();
        int toasts = ShadowToast.shownToastCount();
        // The first press does not finish the game and shows one BACK_AGAIN toast lasting 1500 ms.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(BACK_AGAIN, ShadowToast.getTextOfLatestToast());
        assertEquals(1500, ShadowToast.getLatestToast().getDuration());

        // After 1600 ms the window has passed, so this press counts as a first press again and
        // shows a toast.
        idle(1600); // the window is read from the clock Robolectric keeps
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(toasts + 2, ShadowToast.shownToastCount());

        idle(20);
        // A press 20 ms after the last one falls inside the window, so the game finishes without a
        // new toast; the window therefore lies between 20 and 1600 ms.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        // The service was asked at each of the three presses before the game acted.
        assertEquals(3, count(serviceCalls, "onBackPressed"));
    }

    @Test
    public void serviceTakingBackKeepsGameAndToastAway() throws Exception {
        controller = GameDevice.startGame(true);
        MainActivity activity = controller.get();
        // With the probe taking the press, two presses 20 ms apart neither finish the game nor
        // show a toast, and the probe sees both.
        takesBack = true;
        int toasts = ShadowToast.shownToastCount();
        activity.onBackPressed();
        idle(20);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(2, count(serviceCalls, "onBackPressed"));
    }

    /** Runs a step and checks the life-cycle calls it gave the engine and the managed service. */
    private List<EngineJournal.Call> expect(Runnable step, List<String> engine, List<String> services) {
        // The step runs first, so the records hold only the calls it made.
        step.run();
        List<EngineJournal.Call> calls = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (EngineJournal.Call call : EngineJournal.calls()) {
            if (ENGINE_STEPS.contains(call.name)) {
                calls.add(call);
                seen.add(call.name);
            }
        }
        assertEquals(engine, seen);
        // A copy of serviceCalls is compared because the list is cleared right after.
        assertEquals(services, new ArrayList<>(serviceCalls));
        EngineJournal.clear();
        serviceCalls.clear();
        return calls;
    }

    private static void idle(long ms) {
        // Advances the clock of Robolectric's main looper by ms, running the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int count(List<String> calls, String name) {
        int n = 0;
        for (String call : calls) if (call.equals(name)) n++;
        return n;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, IRSUtilsManagedService> services() throws Exception {
        // Reads RSUtils' private mServices from RSUtils.instance(); the unchecked cast relies on
        // the map holding IRSUtilsManagedService values keyed by tag.
        Field field = RSUtils.class.getDeclaredField("mServices");
        field.setAccessible(true);
        return (Map<String, IRSUtilsManagedService>) field.get(RSUtils.instance());
    }
}

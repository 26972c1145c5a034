/*
 * Runs the Fiksu, Tapjoy and EvsaVio services of RSUtils inside a started game and checks what
 * each one passes to its SDK class, whose static fields record the calls. Each test begins with a
 * new RSUtils, an empty EvsaVio.recordedCalls and a running game. It adds its service with
 * addLate, so the service is created on the UI thread. The game is destroyed and RSUtils reset
 * after each test. Tapjoy answers arrive as engine journal calls named TAPJOY, and awaitTapjoy
 * waits for each one in turn. The opt-in tests go from a pending prompt through Cache and the
 * opt-in activity's dialog to the recorded opt-in state.
 */
package com.lanmenix.RSUtils;

import static com.lanmenix.RSUtils.RSUtilsRegistryTest.addLate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.evsavio.android.EvsaVio;
import com.evsavio.android.PCSingleton;
import com.evsavio.android.optin.MutableOptInState;
import com.evsavio.android.optin.NativeOptInActivity;
import com.evsavio.android.optin.OptIn;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.lanmenix.game.MainActivity;
import com.tapjoy.TapjoyConnect;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import rsengine.standin.EngineJournal;
import rsengine.standin.GameDevice;

@RunWith(RobolectricTestRunner.class)
public class RSUtilsTrackingTest {
    /**
     * The journal name under which Tapjoy results reach the engine; their arguments compare as a
     * list such as "[award, true, 10]".
     */
    private static final String TAPJOY = "RSUtilsTapjoy.nativeCallback";
    /**
     * A native prompt with server context ctx-7, which the allow test expects back as
     * serverContext, and buttons labelled Allow and No.
     */
    private static final String OPT_IN = "{\"type\":\"native\",\"properties\":{\"context\":\"ctx-7\",\"title\":\"Stay in touch\","
            + "\"messageText\":\"Get news from <b><applicationName/></b>?\",\"allowButtonText\":\"Allow\",\"disallowButtonText\":\"No\"}}";
    private ActivityController<MainActivity> game;

    @Before
    public void setUp() throws Exception {
        RSUtilsRegistryTest.resetRSUtils();
        EvsaVio.recordedCalls.clear();
        // Started with the expansion file, so each service is added to a game that is already
        // running.
        game = GameDevice.startGame(true);
    }

    @After
    public void tearDown() throws Exception {
        // The game is destroyed before RSUtils is reset.
        game.pause().stop().destroy();
        RSUtilsRegistryTest.resetRSUtils();
    }

    @Test
    public void fiksuUploadsKnownEventsOnlyAndInitializesOnce() throws Exception {
        // FiksuTrackingManager's records are static and outlive a test, so they are cleared.
        FiksuTrackingManager.uploads.clear();
        FiksuTrackingManager.initializations = 0;
        RSUtilsFiksu fiksu = new RSUtilsFiksu();
        addLate("fiksu", fiksu);
        // Creating the service handed the game's Application to FiksuTrackingManager.
        assertSame(game.get().getApplication(), FiksuTrackingManager.application);

        // Registration events 0 to 4 and purchase events 0 to 6 are tried. Only 1 to 3 and 1 to 5
        // are uploaded, named EVENT1 onward; the others leave no trace.
        for (int event = 0; event <= 4; event++) fiksu.uploadRegistration(event);
        for (int event = 0; event <= 6; event++) fiksu.uploadPurchase(event, 1.99, "USD");
        fiksu.uploadCustom();
        fiksu.setClientId("client-7");
        // A second onCreate, after the one that addLate caused, leaves initializations at 1.
        fiksu.onCreate(game.get());
        assertEquals(1, FiksuTrackingManager.initializations);
        assertEquals("client-7", FiksuTrackingManager.clientId);
        assertEquals(Arrays.asList("registration EVENT1", "registration EVENT2", "registration EVENT3",
                "purchase EVENT1 1.99 USD", "purchase EVENT2 1.99 USD", "purchase EVENT3 1.99 USD",
                "purchase EVENT4 1.99 USD", "purchase EVENT5 1.99 USD", "custom"), FiksuTrackingManager.uploads);
    }

    private static void awaitTapjoy(int count, String expected) throws Exception {
        // Waits up to 10000 ms for the count-th Tapjoy callback and compares its arguments as list
        // text.
        EngineJournal.Call call = EngineJournal.await(TAPJOY, count, 10000);
        assertEquals(expected, Arrays.asList(call.args).toString());
    }

    @Test
    public void tapjoyPointsOffersUserActionsPauseResume() throws Exception {
        // TapjoyConnect's records are static, so each one is reset here.
        TapjoyConnect.points = 0;
        TapjoyConnect.offers.clear();
        TapjoyConnect.completedActions.clear();
        TapjoyConnect.pauses = TapjoyConnect.resumes = 0;
        RSUtilsTapjoy tapjoy = new RSUtilsTapjoy("tj-app", "tj-secret");
        addLate("tapjoy", tapjoy);
        assertEquals("tj-app", TapjoyConnect.appId);
        assertEquals("tj-secret", TapjoyConnect.secretKey);
        // The game was already resumed, so adding the service passed one resume on.
        assertEquals(1, TapjoyConnect.resumes);

        // Trace of the balance: an award of 10 gives 10, spending 4 leaves 6, and spending 100 of
        // 6 fails and reports 0. The balance stays 6, as the later balance request shows.
        tapjoy.requestAward(10);
        awaitTapjoy(1, "[award, true, 10]");
        tapjoy.requestSpend(4);
        awaitTapjoy(2, "[spend, true, 6]");
        tapjoy.requestSpend(100);
        awaitTapjoy(3, "[spend, false, 0]");
        tapjoy.requestBalance();
        awaitTapjoy(4, "[balance, true, 6]");

        // Offers are recorded with their argument, null included.
        tapjoy.showOffers(null);
        tapjoy.showOffers("GOLD");
        tapjoy.setUserId("player-1");
        tapjoy.actionComplete("tutorial-done");
        assertEquals(Arrays.asList(null, "GOLD"), TapjoyConnect.offers);
        assertEquals("player-1", TapjoyConnect.userId);
        assertEquals(Arrays.asList("tutorial-done"), TapjoyConnect.completedActions);
        // Pausing and resuming the game each reach TapjoyConnect once; resumes was already 1.
        game.pause();
        assertEquals(1, TapjoyConnect.pauses);
        game.resume();
        assertEquals(2, TapjoyConnect.resumes);
    }

    /** Adds the EvsaVio service, sets a pending prompt, and runs what Cache opens as the system would. */
    private AlertDialog openPendingOptIn(RSUtilsEvsaVio evsaVio) throws Exception {
        addLate("evsavio", evsaVio);
        // The prompt is parsed from OPT_IN and set as pending before Cache runs.
        PCSingleton.getInstance().getOptInState().setPendingOptInPrompt(OptIn.fromJson(new JSONObject(OPT_IN)));
        evsaVio.Cache();
        // Robolectric records started activities without launching them, so the opt-in activity is
        // built from the captured intent and set up here.
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(NativeOptInActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(NativeOptInActivity.class, intent).setup();
        // The activity's dialog is the last AlertDialog shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * NATIVE graphics lets the dialog be laid out and drawn, which saveDialog needs.
     */
    @Test
    @GraphicsMode(NATIVE)
    public void evsaVioOptInDialogAllowRecordsOptIn() throws Exception {
        AlertDialog dialog = openPendingOptIn(new RSUtilsEvsaVio("evsavio-app", true));
        assertTrue(dialog.isShowing());
        assertEquals("Allow", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        saveDialog(dialog, "rsutils-evsavio-optin");

        // The click posts work to the main looper, and idling runs that work before the state is
        // read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MutableOptInState state = PCSingleton.getInstance().getOptInState();
        assertTrue(state.getHasOptedIn());
        // The response carries the prompt's context; one display and one dismissal are counted,
        // the pending prompt is gone and no rejection is recorded.
        assertEquals("ctx-7", state.getResponse().toJson().getString("serverContext"));
        assertEquals(1, state.getDisplayCount());
        assertEquals(1, state.getDismissalCount());
        assertNull(state.getPendingOptInPrompt());
        assertNull(state.peekRejectionHistory());
    }

    @Test
    public void evsaVioDisallowIsARejectionAndNothingPendingOpensNothing() throws Exception {
        RSUtilsEvsaVio evsaVio = new RSUtilsEvsaVio("evsavio-app", true);
        AlertDialog dialog = openPendingOptIn(evsaVio);
        // Disallow records an opt-out and a rejection whose optedIn is false.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MutableOptInState state = PCSingleton.getInstance().getOptInState();
        assertTrue(state.getHasOptedOut());
        assertFalse(state.peekRejectionHistory().getOptedIn());
        assertNull(state.getPendingOptInPrompt());

        // With no prompt pending, Cache starts no activity.
        evsaVio.Cache();
        assertNull(shadowOf(game.get()).getNextStartedActivity());
    }

    @Test
    public void evsaVioShopAndRewardOnlyOnceCreated() throws Exception {
        RSUtilsEvsaVio evsaVio = new RSUtilsEvsaVio("evsavio-app", false);
        // Before the service is created, OpenShop and GrantReward reach nothing.
        evsaVio.OpenShop();
        evsaVio.GrantReward("gems", 5);
        assertEquals(Collections.emptyList(), EvsaVio.recordedCalls);

        addLate("evsavio", evsaVio);
        assertTrue(EvsaVio.isInitialized());
        evsaVio.OpenShop();
        evsaVio.GrantReward("gems", 5);
        // Once the service is created, the calls reach EvsaVio and are recorded as "openShop" and
        // "grantReward(gems, 5)".
        assertEquals(Arrays.asList("openShop", "grantReward(gems, 5)"), EvsaVio.recordedCalls);
    }

    /** The dialog is a window of its own: draw it into a PNG beside the other screens. */
    private static void saveDialog(AlertDialog dialog, String name) throws Exception {
        // The decor view holds the whole dialog window.
        View root = dialog.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a width or height of zero, so a dialog that was never laid
        // out fails here instead.
        assertTrue(root.getWidth() > 0);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file goes into the build.dir property's folder, or "target", under the given name;
        // PNG is lossless, so the quality value of 100 has no effect.
        File file = new File(System.getProperty("build.dir", "target"), name + ".png");
        // try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

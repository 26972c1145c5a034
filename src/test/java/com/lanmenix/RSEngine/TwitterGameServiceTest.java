/*
 * Exercises the Twitter share and game-service calls that the engine makes through NativeInterface
 * on a started MainActivity. Results come back as engine callbacks recorded in EngineJournal and
 * are compared as text in the form name(arg, ...). The share tests check the tweet URL and the
 * callback both on success and when no activity can open it. The game-service tests check sign-in,
 * keeping the best score, rank, keeping the highest achievement progress, the dialogs listing
 * them, and that sign-in is dropped on pause and back after resume and window focus.
 */
package com.lanmenix.RSEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanmenix.game.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import rsengine.standin.EngineJournal;
import rsengine.standin.GameDevice;

/** Twitter share and the game service as the engine calls them on the started game. */
@RunWith(RobolectricTestRunner.class)
public class TwitterGameServiceTest {
    private ActivityController<MainActivity> game;

    @Before
    public void setUp() throws Exception {
        game = GameDevice.startGame(true);
        // The journal is cleared after the game starts, so only callbacks caused by the test are
        // seen.
        EngineJournal.clear();
    }

    /**
     * Waits up to 10 seconds for the named callback and returns its text form for comparison.
     */
    private static String await(String name) throws Exception {
        return String.valueOf(EngineJournal.await(name, 10000));
    }

    @Test
    public void twitterShareOpensTheComposerAndReportsStarted() throws Exception {
        NativeInterface.twitterInit("ck", "sk", "tw-1");
        NativeInterface.twitterShareURL("http://game.example/a?b=1", "I won & more");
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Both query values are percent-encoded. Spaces become %20 and & becomes %26 in the text,
        // and :, /, ?, = in the URL become %3A, %2F, %3F, %3D.
        assertEquals("https://twitter.com/intent/tweet?text=I%20won%20%26%20more&url=http%3A%2F%2Fgame.example%2Fa%3Fb%3D1",
                intent.getDataString());
        // The callback carries the service name and the id passed to twitterInit, tw-1.
        assertEquals("nativeGameOnShareDoneResult(twitter, tw-1, true, false, started)", await("nativeGameOnShareDoneResult"));
    }

    @Test
    public void twitterShareWithNothingToOpenItFailsAndLogoutForgetsKeys() throws Exception {
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, so the share reports failure instead of started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        NativeInterface.twitterInit("ck", "sk", "tw-2");
        NativeInterface.twitterShareURL("http://game.example", "Hi");
        // Robolectric's ActivityNotFoundException gives the intent's action as its message.
        assertEquals("nativeGameOnShareDoneResult(twitter, tw-2, false, false, android.intent.action.VIEW)",
                await("nativeGameOnShareDoneResult"));
        // Logout must clear both keys stored by twitterInit.
        NativeInterface.twitterLogout();
        assertNull(NativeInterface.twitter.consumerKey);
        assertNull(NativeInterface.twitter.secretKey);
    }

    @Test
    public void gameServiceSignsInKeepsBestScoreRanksAndShows() throws Exception {
        NativeInterface.gcQueryAuth();
        assertEquals("nativeGameCenterAuthCallback(true, local-player, Player)", await("nativeGameCenterAuthCallback"));
        assertTrue(NativeInterface.gcIsAuth());
        NativeInterface.gcSubmitScore(10, "lb");
        // A lower second score must not replace the first, so the rank callback below reports 10
        // at rank 1.
        NativeInterface.gcSubmitScore(5, "lb");
        NativeInterface.gcRequestRank("lb");
        assertEquals("nativeGameCenterRankCallback(true, lb, local-player, 10, 1)", await("nativeGameCenterRankCallback"));
        NativeInterface.gcSubmitAchievement(40, "ach", false);
        // Progress is kept at its maximum, so after 40 and then 30 the dialog lists 40%.
        NativeInterface.gcSubmitAchievement(30, "ach", false);
        NativeInterface.gcShowAchievements();
        assertEquals("ach: 40%\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        NativeInterface.gcShowScores("lb");
        assertEquals("lb: 10\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void gameServiceIsReleasedOnPauseAndInitializedOnResume() throws Exception {
        NativeInterface.gcQueryAuth();
        EngineJournal.await("nativeGameCenterAuthCallback", 10000);
        // Pausing releases the service, so it is no longer signed in.
        game.pause();
        assertFalse(NativeInterface.gcIsAuth());
        game.resume();
        // Sign-in is checked only after both resume and window focus have reached the activity.
        game.windowFocusChanged(true);
        assertTrue(NativeInterface.gcIsAuth());
    }
}

/*
 * Tests three ad integrations attached to a started MainActivity with RSUtilsRegistryTest.addLate:
 * an Amazon banner, Chartboost placements and BradeRo interstitials. Each one reports to the
 * engine through native callbacks recorded in EngineJournal, which the tests read back as ordered
 * or sorted event lists. Setup resets the RSUtils singleton before starting the game. Teardown
 * destroys the game, resets the singleton again, and restores static switches on Chartboost,
 * InterstitialAdView and CrossPromotion so one test's settings do not reach the next.
 */
package com.lanmenix.RSUtils;

import static com.lanmenix.RSUtils.RSUtilsRegistryTest.addLate;
import static com.lanmenix.RSUtils.RSUtilsRegistryTest.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.amazon.device.ads.AdLayout;
import com.bradero.crosspromotion.CrossPromotion;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdView;
import com.chartboost.sdk.Chartboost;
import com.lanmenix.RSEngine.GameViewFragment;
import com.lanmenix.game.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rsengine.standin.EngineJournal;
import rsengine.standin.GameDevice;

@RunWith(RobolectricTestRunner.class)
public class RSUtilsAdsTest {
    /**
     * Journal names of the native callbacks each integration calls.
     */
    private static final String AMAZON = "RSUtilsAmazonAd.nativeCallback";
    private static final String CHARTBOOST = "RSUtilsChartboost.onChartboostEvent";
    private static final String BRADERO = "RSUtilsBradeRoPromotion.nativeCallback";
    private ActivityController<MainActivity> game;

    @Before
    public void setUp() throws Exception {
        RSUtilsRegistryTest.resetRSUtils();
        game = GameDevice.startGame(true);
    }

    @After
    public void tearDown() throws Exception {
        game.pause().stop().destroy();
        RSUtilsRegistryTest.resetRSUtils();
        // Restores the statics the tests change, so later tests see the default reward and a
        // request that succeeds.
        Chartboost.rewardedVideoReward = 1;
        InterstitialAdView.failNextRequest = false;
        CrossPromotion.destroy();
    }

    private ViewGroup gameLayout() {
        // The game's own layout is found by tag under the content view; ads are added to it as
        // siblings of the game view.
        return game.get().findViewById(android.R.id.content).findViewWithTag(GameViewFragment.LAYOUT_TAG);
    }

    private void awaitAmazon(int count, String event) throws Exception {
        // Waits up to 10 seconds for the Amazon callback with the given count and checks that
        // call's first argument, the event name.
        assertEquals(event, EngineJournal.await(AMAZON, count, 10000).arg(0));
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chartboost events as [id, location, error, reward]. */
    private static List<String> chartboost() {
        List<String> events = new ArrayList<String>();
        // Each call's arguments become text such as [2, Default, null, 0], kept in journal order.
        for (EngineJournal.Call call : EngineJournal.calls(CHARTBOOST)) events.add(Arrays.asList(call.args).toString());
        return events;
    }

    /** The BradeRo events, sorted: each comes from a thread of its own. */
    private static List<String> bradeRo() {
        List<String> events = new ArrayList<String>();
        // Sorting removes the ordering differences between threads, so lists compare as sets of
        // events with counts.
        for (Object event : events(BRADERO)) events.add((String) event);
        Collections.sort(events);
        return events;
    }

    private static void awaitBradeRo(String... expected) throws Exception {
        List<String> want = new ArrayList<String>(Arrays.asList(expected));
        Collections.sort(want);
        // The result of the wait is ignored; the assert that follows reports the actual list if
        // the wait times out.
        GameDevice.runUntil(() -> bradeRo().equals(want), 10000);
        assertEquals(want, bradeRo());
    }

    @Test
    @GraphicsMode(NATIVE)
    public void amazonBannerLoadsShowsOnceAtBottomExpandsAndHides() throws Exception {
        RSUtilsAmazonAd ad = new RSUtilsAmazonAd("amazon-key", true, true);
        addLate("amazon", ad);
        ad.Cache();
        awaitAmazon(1, "loaded");

        ad.Show();
        // A second Show must not add a second banner, so the layout holds only the game view and
        // one banner.
        ad.Show();
        View banner = gameLayout().findViewWithTag("AmazonAdTag");
        assertTrue(banner instanceof AdLayout);
        assertEquals(2, gameLayout().getChildCount());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
        // With this constructor's flags the banner is aligned to the bottom; the next test shows
        // the other flags aligning it to the top.
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        // Idling lets layout run so the banner gets a real height.
        idle();
        assertTrue(banner.getHeight() > 0);
        RSUtilsRegistryTest.saveScreen(game.get(), "rsutils-amazon-banner");

        // Clicks toggle the banner, reported as expanded and then collapsed as the second and
        // third calls.
        banner.performClick();
        awaitAmazon(2, "expanded");
        banner.performClick();
        awaitAmazon(3, "collapsed");

        // Hiding removes the banner, leaving only the game view.
        ad.Hide();
        assertNull(gameLayout().findViewWithTag("AmazonAdTag"));
        assertEquals(1, gameLayout().getChildCount());
    }

    @Test
    public void amazonBeforeCreateDoesNothingWithoutKeyFailsAndTopBanner() throws Exception {
        RSUtilsAmazonAd ad = new RSUtilsAmazonAd(null, false, false);
        ad.Cache();
        ad.Show();
        ad.Hide();
        addLate("amazon", ad);
        // Calls made before the ad is attached to the activity report nothing.
        assertEquals(Collections.emptyList(), events(AMAZON));

        ad.Cache();
        // Without a key, caching reports failed.
        awaitAmazon(1, "failed");
        ad.Show();
        View banner = gameLayout().findViewWithTag("AmazonAdTag");
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_TOP));
        assertEquals(0, params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
    }

    @Test
    public void chartboostInterstitialCachedShownAndClosedByBack() throws Exception {
        RSUtilsChartboost chartboost = new RSUtilsChartboost("cb-app", "cb-signature");
        addLate("chartboost", chartboost);
        // Attaching passes the constructor's id and signature to Chartboost.
        assertEquals("cb-app", Chartboost.appId);
        assertEquals("cb-signature", Chartboost.appSignature);

        // A null location is reported and shown as Default.
        chartboost.cacheInterstitial(null);
        idle();
        assertTrue(chartboost.hasInterstitial(null));
        chartboost.showInterstitial(null);
        idle();
        assertEquals("Interstitial:Default", Chartboost.getShown());

        int toasts = ShadowToast.shownToastCount();
        // Back closes the shown interstitial and is consumed: no toast appears and the activity
        // does not finish.
        game.get().onBackPressed();
        assertNull(Chartboost.getShown());
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(game.get().isFinishing());
        // Event order for cache, show and close by back.
        assertEquals(Arrays.asList("[2, Default, null, 0]", "[1, Default, null, 0]", "[4, Default, null, 0]"), chartboost());
    }

    @Test
    public void chartboostMoreAppsRewardedVideoFailuresAndStartOnce() throws Exception {
        RSUtilsChartboost chartboost = new RSUtilsChartboost("cb-app", "cb-signature");
        addLate("chartboost", chartboost);
        Chartboost.rewardedVideoReward = 5;

        // Showing an interstitial that was never cached reports NO_AD_FOUND.
        chartboost.showInterstitial("Level");
        chartboost.cacheMoreApps("Menu");
        idle();
        assertTrue(chartboost.hasMoreApps("Menu"));
        chartboost.showMoreApps("Menu");
        idle();
        // Back returns true while a placement is shown and false when none is, as the second press
        // below shows.
        assertTrue(chartboost.onBackPressed());
        chartboost.showMoreApps("Menu");
        chartboost.cacheRewardedVideo("Bonus");
        idle();
        assertTrue(chartboost.hasRewardedVideo("Bonus"));
        chartboost.showRewardedVideo("Bonus");
        idle();
        assertTrue(chartboost.onBackPressed());
        assertFalse(chartboost.onBackPressed());
        // A shown rewarded video is used up, so showing it again reports NO_AD_FOUND and it is no
        // longer cached.
        chartboost.showRewardedVideo("Bonus");
        idle();
        assertFalse(chartboost.hasRewardedVideo("Bonus"));
        // The reward of 5 set above appears only on the rewarded-video event for Bonus.
        assertEquals(Arrays.asList("[3, Level, NO_AD_FOUND, 0]",
                "[12, Menu, null, 0]", "[11, Menu, null, 0]", "[14, Menu, null, 0]", "[13, Menu, NO_AD_FOUND, 0]",
                "[22, Bonus, null, 0]", "[21, Bonus, null, 0]", "[24, Bonus, null, 5]", "[25, Bonus, null, 0]",
                "[23, Bonus, NO_AD_FOUND, 0]"), chartboost());

        // A second onCreate must not start Chartboost again, so the cleared appId stays null.
        Chartboost.appId = null;
        chartboost.onCreate(game.get());
        assertNull(Chartboost.appId);
    }

    @Test
    public void bradeRoInterstitialCachedPresentedAndClosed() throws Exception {
        RSUtilsBradeRoPromotion promotion = new RSUtilsBradeRoPromotion("bradero-app");
        addLate("bradero", promotion);
        promotion.Cache();
        // Caching reports cache and then receive.
        awaitBradeRo("cache", "receive");

        promotion.Present();
        awaitBradeRo("cache", "receive", "present", "open");
        ViewGroup content = game.get().findViewById(android.R.id.content);
        // The interstitial is added as the last child of the activity's content view.
        View interstitial = content.getChildAt(content.getChildCount() - 1);
        assertTrue(interstitial instanceof InterstitialAdView);

        interstitial.performClick();
        // Closing it by click removes the view and is followed by a new receive.
        awaitBradeRo("cache", "receive", "present", "open", "close", "receive");
        assertEquals(-1, content.indexOfChild(interstitial));
    }

    @Test
    public void bradeRoSkipsCacheWhileCachingAndCachesAgainAfterFailure() throws Exception {
        RSUtilsBradeRoPromotion promotion = new RSUtilsBradeRoPromotion("bradero-app");
        addLate("bradero", promotion);
        // Only the first request fails. The second Cache call is made while the first is in flight
        // and adds no event, and after the failure the promotion caches again and receives.
        InterstitialAdView.failNextRequest = true;
        promotion.Cache();
        promotion.Cache();
        awaitBradeRo("cache", "fail", "cache", "receive");
    }
}

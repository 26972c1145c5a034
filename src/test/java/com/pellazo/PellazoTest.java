/*
 * Robolectric tests for the cross-promo popup and the device-info helpers. The first test launches
 * the game through GameDevice with the expansion file and opens a popup web view through
 * WebViewHelper. It checks that the popup covers the content and loads its URL with JavaScript on,
 * that in-page navigation is reported to the engine journal, and that back presses first go back
 * in history and then close the popup. The second test points CrossPromoHelper at a plain activity
 * and reads resolution, tablet flag, OS release and locale under several qualifier sets. setUp and
 * tearDown reset the static state the tests share: the RSUtils singleton, the journal, the current
 * activity, the web view and the default locale.
 */
package com.pellazo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanmenix.RSUtils.RSUtils;
import com.lanmenix.game.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Locale;

import rsengine.standin.EngineJournal;
import rsengine.standin.GameDevice;

@RunWith(RobolectricTestRunner.class)
public class PellazoTest {
    /**
     * Captured when the test object is built, so tearDown can undo the French default set in the
     * second test.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        // The back press asks RSUtils' services first: start from a new RSUtils without any.
        Field instance = RSUtils.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is static, so the target object passed to set is null.
        instance.set(null, null);
        EngineJournal.clear();
    }

    @After
    public void tearDown() {
        CrossPromoHelper.setCurrentActivity(null);
        CrossPromoHelper.mWebView = null;
        Locale.setDefault(locale);
    }

    @Test
    public void popupOverTheGameReportsItsUrlsAndBackClosesIt() throws Exception {
        MainActivity game = GameDevice.startGame(true).get();
        WebViewHelper.show("https://promo.example/popup");
        // Drains the main looper before mWebView and the view tree are read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = CrossPromoHelper.mWebView;
        ViewGroup content = (ViewGroup) game.findViewById(android.R.id.content);
        ViewGroup popup = (ViewGroup) web.getParent();
        // Being the last child of the content view puts the popup above the game's own views.
        assertSame(popup, content.getChildAt(content.getChildCount() - 1));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, popup.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, popup.getLayoutParams().height);
        assertEquals("https://promo.example/popup", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // False means the web view loads the page itself, yet the URL still reaches the engine,
        // which the journal await checks within 1000 ms.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://promo.example/page-2"));
        assertEquals("WebViewHelper.nativeOnUrlLoad(https://promo.example/page-2)",
                EngineJournal.await("WebViewHelper.nativeOnUrlLoad", 1000).toString());
        // Two history entries let the first back press go back a page instead of closing the
        // popup.
        shadowOf(web).pushEntryToHistory("https://promo.example/popup");
        shadowOf(web).pushEntryToHistory("https://promo.example/page-2");

        game.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertSame(web, CrossPromoHelper.mWebView);
        game.onBackPressed();
        // The second press detaches the popup and clears the shared web view reference.
        assertNull(popup.getParent());
        assertNull(CrossPromoHelper.mWebView);
        // Once no popup is left, the helper answers a back press with 0.
        assertEquals(0, CrossPromoHelper.onBackPressed());
    }

    @Test
    @Config(qualifiers = "w640dp-h400dp-mdpi")
    public void deviceFactsComeFromTheCurrentActivity() {
        Locale.setDefault(Locale.FRANCE);
        CrossPromoHelper.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // At mdpi one dp is one pixel, so 640dp by 400dp reads as 640x400.
        assertEquals("640x400", DeviceInfoHelper.getScreenResolution());
        // The smaller side is 400dp here and 600dp and 800dp under the two later qualifier sets,
        // and only the later two give 1.
        assertEquals(0f, DeviceInfoHelper.isTablet(), 0f);
        assertEquals(Build.VERSION.RELEASE, DeviceInfoHelper.getDeviceOS());
        // Only the language code of Locale.FRANCE comes back.
        assertEquals("fr", DeviceInfoHelper.getSystemLocale());
        // Changes the configuration in place, without building a new activity.
        RuntimeEnvironment.setQualifiers("w600dp-h960dp-xhdpi");
        assertEquals(1f, DeviceInfoHelper.isTablet(), 0f);
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp");
        assertEquals(1f, DeviceInfoHelper.isTablet(), 0f);

        CrossPromoHelper.setCurrentActivity(null);
        // With no current activity, the helpers return an empty string and 0 instead of failing.
        assertEquals("", DeviceInfoHelper.getScreenResolution());
        assertEquals(0f, DeviceInfoHelper.isTablet(), 0f);
    }
}

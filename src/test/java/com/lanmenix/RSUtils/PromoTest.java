/*
 * Tests the cross-promotion path: RSUtils asking an update server whether promotions changed,
 * opening Promo20Activity, that activity's web page handling, screen orientation and page restore,
 * and the update timestamps kept in shared preferences. Plain HTTP from the app goes through the
 * JVM proxy properties to a local HttpServer. The server records the Host header plus path of each
 * request and answers with the current answer JSON. System properties changed by a test are saved
 * in setUp and restored in tearDown. The RSUtils singleton is cleared by reflection before and
 * after each test so no state carries over.
 */
package com.lanmenix.RSUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lanmenix.game.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rsengine.standin.GameDevice;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PromoTest {
    /**
     * Properties the tests overwrite; their prior values are kept in saved at the same index.
     */
    private static final String[] PROPS = {"http.proxyHost", "http.proxyPort", "screens.dir"};
    private final String[] saved = new String[PROPS.length];
    /**
     * The server handler adds entries on its own thread while the test reads them, hence a
     * thread-safe list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by the test thread and read by the server thread, so it is volatile; the default
     * reports a last update of 100.
     */
    private volatile String answer = "{\"last-update\": 100}";
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < PROPS.length; i++) saved[i] = System.getProperty(PROPS[i]);
        resetRSUtils();
        // The update server the code names, played on 127.0.0.1 and reached through the JVM's proxy.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Requests sent through a proxy keep the target host in the Host header, so an entry
            // such as promo-updates.example/api/... shows which server the code addressed.
            requests.add(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath());
            byte[] body = answer.getBytes("UTF-8");
            // The content length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        proxyPort(server.getAddress().getPort());
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        for (int i = 0; i < PROPS.length; i++) {
            // A property that was unset is cleared rather than set, because System.setProperty
            // rejects a null value.
            if (saved[i] == null) System.clearProperty(PROPS[i]);
            else System.setProperty(PROPS[i], saved[i]);
        }
        resetRSUtils();
    }

    private static void resetRSUtils() throws Exception {
        // Clearing the static mInstance makes the next RSUtils.instance() build a fresh object.
        Field instance = RSUtils.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void proxyPort(int port) {
        System.setProperty("http.proxyPort", "" + port);
    }

    private static void idle() {
        // Runs main-looper tasks due within the next second of shadow time, including delayed
        // posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static ActivityController<Promo20Activity> promo(String platform, String lang) {
        // setup() takes the activity through create, start and resume with the platform and
        // language extras set.
        return Robolectric.buildActivity(Promo20Activity.class, new Intent(RuntimeEnvironment.getApplication(), Promo20Activity.class)
                .putExtra(Promo20Activity.PLATFORM_EXTRA, platform).putExtra(Promo20Activity.LANGUAGE_EXTRA, lang)).setup();
    }

    private static WebView browser(Activity promo) {
        return (WebView) promo.findViewById(R.id.browser);
    }

    private static WebViewClient client(Activity promo) {
        return shadowOf(browser(promo)).getWebViewClient();
    }

    @Test
    public void updatesAndPromoPageOnTheStartedGame() throws Exception {
        MainActivity game = GameDevice.startGame(true).get();
        assertTrue(GameDevice.gameShown(game));
        RSUtils rs = RSUtils.instance();
        rs.RSUtilsPromoInit("Star Pilot", null);
        rs.RSUtilsPromoCheckUpdates("de");
        assertTrue(GameDevice.runUntil(rs::RSUtilsPromoHasUpdates, 5000));
        // The first request goes to the update server's last-update.json for the android platform.
        assertEquals("promo-updates.example/api/xpromo-2.0/android/last-update.json", requests.get(0));

        rs.RSUtilsPromoSetPlatform("google play");
        rs.RSUtilsPromoOpen("de");
        idle();
        // Opening the promo clears the pending-updates flag.
        assertFalse(rs.RSUtilsPromoHasUpdates());
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Promo20Activity.class.getName(), intent.getComponent().getClassName());
        Activity promo = Robolectric.buildActivity(Promo20Activity.class, intent).setup().get();
        // The platform is path-encoded (space as %20) and the game name is form-encoded (space as
        // +) in the query.
        assertEquals("https://promo.example/api/xpromo-2.0/google%20play/?lang=de&game=Star+Pilot",
                shadowOf(browser(promo)).getLastLoadedUrl());
        shadowOf(browser(promo)).getWebChromeClient().onReceivedTitle(browser(promo), "More games");
        assertEquals("More games", ((TextView) promo.findViewById(R.id.title_text)).getText().toString());

        // Screens are written under build.dir, or target when that is unset; screens.dir is
        // restored in tearDown.
        System.setProperty("screens.dir", System.getProperty("build.dir", "target"));
        assertTrue(GameDevice.saveScreen(promo, "promo-screen").length() > 0);
    }

    @Test
    public void openNeedsAPlatformAndANetwork() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RSUtils rs = RSUtils.instance();
        rs.onCreate(activity);
        rs.RSUtilsPromoOpen("en");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Without a platform, opening starts nothing and logs an error under the RSUtils tag.
        assertTrue(ShadowLog.getLogsForTag("RSUtils").get(0).msg.contains("platform must be specified"));

        rs.RSUtilsPromoSetPlatform("amazon");
        // A null platform does not replace amazon, as the started intent below still carries
        // amazon.
        rs.RSUtilsPromoSetPlatform(null);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored once the offline case has been
        // checked.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        rs.RSUtilsPromoOpen("en");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("There was a problem with internet connection", shadowOf(alert).getMessage().toString());

        shadowOf(cm).setActiveNetworkInfo(network);
        rs.RSUtilsPromoOpen("en");
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("amazon", intent.getStringExtra(Promo20Activity.PLATFORM_EXTRA));
        // RSUtilsPromoInit was never called in this test, so the intent has no game identifier.
        assertNull(intent.getStringExtra(Promo20Activity.GAME_IDENTIFIER_EXTRA));
    }

    @Test
    public void pageShadesWhileLoadingAndCloses() {
        Activity promo = promo("ios/tv", "pt-BR").get();
        // A slash in the platform is encoded as %2F so it stays one path segment, and with no game
        // set the query holds only lang.
        assertEquals("https://promo.example/api/xpromo-2.0/ios%2Ftv/?lang=pt-BR", shadowOf(browser(promo)).getLastLoadedUrl());
        assertEquals("Sample Studio", ((TextView) promo.findViewById(R.id.title_text)).getText().toString());
        assertTrue(promo.findViewById(R.id.close_action).isShown());

        View shade = promo.findViewById(R.id.shade);
        client(promo).onPageStarted(browser(promo), "https://promo.example/a", null);
        // Idling lets any view changes posted by the client apply before the shade is checked.
        idle();
        assertEquals(View.VISIBLE, shade.getVisibility());
        assertEquals(0.6f, shade.getAlpha(), 0.001f);
        client(promo).onPageFinished(browser(promo), "https://promo.example/a");
        idle();
        assertEquals(View.GONE, shade.getVisibility());
        client(promo).onPageStarted(browser(promo), "https://promo.example/b", null);
        // A load error hides the shade even though a page load had started.
        client(promo).onReceivedError(browser(promo), -2, "offline", "https://promo.example/b");
        assertEquals(View.GONE, shade.getVisibility());

        promo.findViewById(R.id.close_action).performClick();
        assertTrue(promo.isFinishing());
    }

    @Test
    public void linksLeaveTheWebViewForBrowserAndStores() {
        Activity promo = promo("android", "en").get();
        // Each pair is a clicked link and the data URI of the activity started for it. Store web
        // links are rewritten to store-app URIs with the query kept; a link marked
        // xpromo_target=browser opens unchanged.
        String[][] cases = {
                {"https://promo.example/x?xpromo_target=browser", "https://promo.example/x?xpromo_target=browser"},
                {"https://play.google.com/store/apps/details?id=com.example.game&hl=en", "market://details?id=com.example.game&hl=en"},
                {"http://www.amazon.com/gp/mas/dl/android?p=com.example.game", "amzn://apps/android?p=com.example.game"},
        };
        for (String[] c : cases) {
            assertTrue(c[0], client(promo).shouldOverrideUrlLoading(browser(promo), c[0]));
            assertEquals(c[1], shadowOf(promo).getNextStartedActivity().getDataString());
        }
        // Any other link stays inside the WebView, so the method returns false and nothing is
        // started.
        assertFalse(client(promo).shouldOverrideUrlLoading(browser(promo), "https://promo.example/next"));
        assertNull(shadowOf(promo).getNextStartedActivity());

        // No store app, only a browser: the store's web page opens.
        shadowOf(app).checkActivities(true);
        String web = "https://play.google.com/store/apps/details?id=com.example.game";
        ResolveInfo browserApp = new ResolveInfo();
        browserApp.activityInfo = new ActivityInfo();
        browserApp.activityInfo.packageName = "com.example.browser";
        browserApp.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browserApp);
        assertTrue(client(promo).shouldOverrideUrlLoading(browser(promo), web));
        assertEquals(web, shadowOf(promo).getNextStartedActivity().getDataString());
    }

    @Test
    public void phoneIsHeldInPortraitTabletIsNotAndTheLastPageIsRestored() {
        ActivityController<Promo20Activity> controller = promo("android", "en");
        Promo20Activity phone = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, phone.getRequestedOrientation());
        client(phone).onPageFinished(browser(phone), "https://promo.example/page-2");
        // Recreating after page-2 finished must restore one page fragment that reloads page-2.
        controller.recreate();
        // The restored page, the only one, reloads the last finished URL.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        Fragment restored = controller.get().getSupportFragmentManager().getFragments().get(0);
        WebView restoredBrowser = (WebView) restored.getView().findViewById(R.id.browser);
        assertEquals("https://promo.example/page-2", shadowOf(restoredBrowser).getLastLoadedUrl());

        controller.get().getSupportFragmentManager().beginTransaction().remove(restored).commitAllowingStateLoss();
        controller.get().getSupportFragmentManager().executePendingTransactions();
        // Removing the page fragment lifts the portrait lock from the activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, controller.get().getRequestedOrientation());

        // An xlarge screen counts as a tablet, so a new promo activity requests no fixed
        // orientation.
        RuntimeEnvironment.setQualifiers("+xlarge");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, promo("android", "en").get().getRequestedOrientation());
    }

    @Test
    public void updatesNeedANewerServerTimeAndSurviveANewInstance() throws Exception {
        RSUtils rs = RSUtils.instance();
        rs.onCreate(Robolectric.buildActivity(Activity.class).setup().get());
        rs.RSUtilsPromoCheckUpdates("en");
        assertTrue(GameDevice.runUntil(rs::RSUtilsPromoHasUpdates, 5000));
        // A new Promo20Updates reads the same preferences, so the flag survives a fresh instance.
        assertTrue(new Promo20Updates(app).hasUpdates());

        // A malformed answer or no server keeps the value.
        answer = "{\"last-update\": \"soon\"}";
        rs.RSUtilsPromoCheckUpdates("en");
        awaitLog("Malformed JSON!");
        // Binding and then closing a socket yields a local port that refuses connections, so the
        // check logs that it cannot connect.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        proxyPort(closed.getLocalPort());
        closed.close();
        rs.RSUtilsPromoCheckUpdates("en");
        awaitLog("Cannot connect to update server!");
        assertTrue(rs.RSUtilsPromoHasUpdates());

        rs.getPromo20Updates().promoWasDisplayed();
        // Marking the promo as displayed clears the updates for any later instance too.
        assertFalse(new Promo20Updates(app).hasUpdates());
        proxyPort(server.getAddress().getPort());
        answer = "{\"last-update\": 99}";
        rs.RSUtilsPromoCheckUpdates("en");
        // The server time 99 is stored but does not count as an update after 100 was already seen
        // and displayed; 101 does.
        assertTrue(GameDevice.runUntil(() -> stored("UPDATE_TIMESTAMP_PREFERENCE") == 99, 5000));
        assertFalse(rs.RSUtilsPromoHasUpdates());
        answer = "{\"last-update\": 101}";
        rs.RSUtilsPromoCheckUpdates("en");
        assertTrue(GameDevice.runUntil(rs::RSUtilsPromoHasUpdates, 5000));

        rs.RSUtilsPromoDebugEmptyCaches();
        assertFalse(rs.RSUtilsPromoHasUpdates());
        // After emptying the caches the two stored timestamps must sum to 0.
        assertEquals(0, stored("UPDATE_TIMESTAMP_PREFERENCE") + stored("DISPLAY_TIMESTAMP_PREFERENCE"));
    }

    private int stored(String key) {
        // Returns -1 when the key has not been stored.
        return app.getSharedPreferences("Promo20Updates-PREFERENCE", 0).getInt(key, -1);
    }

    private static void awaitLog(String msg) throws Exception {
        // Update checks log from another thread, so the log for the Promo20Updates tag is polled
        // for the exact message for up to 5 seconds.
        assertTrue(msg, GameDevice.runUntil(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Promo20Updates")) if (item.msg.equals(msg)) return true;
            return false;
        }, 5000));
    }
}

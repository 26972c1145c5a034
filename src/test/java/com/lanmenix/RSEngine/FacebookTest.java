/*
 * Runs the Facebook jobs the engine starts through NativeInterface against a local HTTP server,
 * with the facebook.graph.url property pointing Graph calls at it. The server records every
 * request in hits and replies from per-path queues set with answer. Each job's outcome reaches the
 * engine as a result call in EngineJournal; done waits for that call and result builds the
 * expected text. The tests show jobs running one at a time from a shared queue, and an id already
 * running or queued being dropped. A Graph error logs out and empties the queue, and requests made
 * while signed out share one sign-in.
 */
package com.lanmenix.RSEngine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;

import rsengine.standin.EngineJournal;
import rsengine.standin.GameDevice;

/** Facebook jobs as the engine calls them, against a Graph server run on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * Name of the callback every job reports its outcome through.
     */
    private static final String DONE = "nativeGameOnShareDoneResult";
    private HttpServer server;
    private String base;
    /** Each request the server got: "_" is "METHOD /path", the rest its parameters. */
    private final List<Map<String, String>> hits = new CopyOnWriteArrayList<>();
    /** Answers by path, in turn; the last one stays. */
    private final Map<String, Deque<byte[]>> answers = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean post = "POST".equals(ex.getRequestMethod());
            // POST parameters are read from the form body and GET parameters from the raw query.
            // Both are split on & and then at the first =.
            String q = post ? new String(ex.getRequestBody().readAllBytes(), "UTF-8") : ex.getRequestURI().getRawQuery();
            Map<String, String> p = new HashMap<>();
            for (String kv : q == null || q.isEmpty() ? new String[0] : q.split("&")) {
                int i = kv.indexOf('=');
                p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            // Stored under "_" beside the parameters, so hit can print it first.
            p.put("_", ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
            hits.add(p);
            Deque<byte[]> d = answers.get(ex.getRequestURI().getPath());
            // A path with no queue answers with an empty object. A queue of several answers is
            // consumed in order, while a single remaining answer is only peeked, so it repeats for
            // later requests.
            byte[] body = d == null ? "{}".getBytes() : d.size() > 1 ? d.poll() : d.peek();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("facebook.graph.url", base);
        // Every test starts signed out, unless it signs in itself, before the game starts and
        // Facebook is initialized.
        AccessToken.setCurrentAccessToken(null);
        GameDevice.startGame(true);
        NativeInterface.facebookInit("app-1");
        NativeInterface.debugGetFacebook().fbo.clearPengingRequests();
        // Cleared after init, so done(1) waits for the first job result of the test itself.
        EngineJournal.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clears the property so later tests are not sent to the stopped server.
        System.clearProperty("facebook.graph.url");
    }

    /**
     * Replaces the answer queue for a path with the given bodies, in order.
     */
    private void answer(String path, String... json) {
        Deque<byte[]> d = new ArrayDeque<>();
        for (String j : json) d.add(j.getBytes());
        answers.put(path, d);
    }

    /**
     * Waits up to ten seconds for the n-th result call and prints it; a timeout yields "null".
     */
    private static String done(int n) throws Exception {
        return String.valueOf(EngineJournal.await(DONE, n, 10000));
    }

    /**
     * Expected text of a result call: provider, job id, posted flag, cancelled flag and result
     * text.
     */
    private static String result(String id, boolean posted, boolean cancelled, String text) {
        return DONE + "(facebook, " + id + ", " + posted + ", " + cancelled + ", " + text + ")";
    }

    /** The i-th request's method and path, then the values of the keys. */
    private String hit(int i, String... keys) {
        // A key the request lacked prints as null.
        StringBuilder sb = new StringBuilder(hits.get(i).get("_"));
        for (String k : keys) sb.append(' ').append(hits.get(i).get(k));
        return sb.toString();
    }

    private static ShareFacebookFeed feed() {
        return new ShareFacebookFeed("Game", "http://game.example/app", "I won", "http://game.example/p.png");
    }

    @Test
    public void feedSignsInAsksPublishThenPosts() throws Exception {
        // Starts signed out. The job signs in and asks for publish permission without any request
        // to the server, so the post is the only hit.
        NativeInterface.facebookShareFeed(feed(), "feed-1");
        assertEquals(result("feed-1", true, false, "OK"), done(1));
        assertEquals(1, hits.size());
        assertEquals("POST /me/feed http://game.example/app Game by Example Games I won http://game.example/p.png",
                hit(0, "link", "name", "caption", "message", "picture"));
        AccessToken token = AccessToken.getCurrentAccessToken();
        // The sign-in grants the read and publish permissions, and the post carries that token.
        assertTrue(token.getPermissions().containsAll(Arrays.asList("public_profile", "user_friends", "publish_actions")));
        assertEquals(token.getToken(), hits.get(0).get("access_token"));
    }

    @Test
    public void linkViaDialogAnswersPostIdAndEmptyIdIsCancelled() throws Exception {
        // The first post answers with an id, the second with an empty one.
        answer("/me/feed", "{\"id\":\"post-7\"}", "{\"id\":\"\"}");
        NativeInterface.facebookPublishLinkViaDialog(feed(), "link-1");
        assertEquals(result("link-1", true, false, "post-7"), done(1));
        assertEquals("POST /me/feed http://game.example/app Game I won http://game.example/p.png",
                hit(0, "link", "name", "description", "picture"));
        NativeInterface.facebookPublishLinkViaDialog(feed(), "link-2");
        // An empty post id counts as cancelled, with no result text.
        assertEquals(result("link-2", false, true, null), done(2));
    }

    @Test
    public void likePostsToLikesAndLikeViaDialogFailsAndLogsOut() throws Exception {
        NativeInterface.facebookShareLike("obj-1", false, "like-1");
        assertEquals(result("like-1", true, false, "OK"), done(1));
        // A plain like posts to the object's likes edge. The dialog variant fails, signs out and
        // sends nothing.
        assertEquals("POST /obj-1/likes", hit(0));
        NativeInterface.facebookShareLike("obj-1", true, "like-2");
        assertEquals(result("like-2", false, false, "Like via dialog failed"), done(2));
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(1, hits.size());
    }

    /**
     * Builds one likes page. A cursor adds paging with a next link and the after cursor; no cursor
     * makes it the last page.
     */
    private static String likes(String cursor, String... ids) {
        String paging = cursor == null ? "" : ",\"paging\":{\"next\":\"n\",\"cursors\":{\"after\":\"" + cursor + "\"}}";
        return "{\"data\":[{\"id\":\"" + String.join("\"},{\"id\":\"", ids) + "\"}]" + paging + "}";
    }

    @Test
    public void checkLikeFollowsPagesUnderTheSameId() throws Exception {
        // The match is on the third page, in a different case.
        answer("/me/likes", likes("c1", "a", "b"), likes("c2", "c"), likes(null, "x", "OBJ-9"));
        NativeInterface.facebookCheckLike("obj-9", "chk");
        // Ids are compared ignoring case, and the result text is the id as asked. Only one result
        // is reported, after three page requests, each with a limit of 25 and the previous page's
        // after cursor.
        assertEquals(result("chk", true, false, "obj-9"), done(1));
        assertNull(EngineJournal.await(DONE, 2, 300));
        assertEquals(3, hits.size());
        assertEquals("GET /me/likes 25 null", hit(0, "limit", "after"));
        assertEquals("GET /me/likes 25 c1", hit(1, "limit", "after"));
        assertEquals("GET /me/likes 25 c2", hit(2, "limit", "after"));
    }

    @Test
    public void checkLikeLastPageWithoutNextIsCancelled() throws Exception {
        answer("/me/likes", likes("c1", "a"), likes(null, "b"));
        NativeInterface.facebookCheckLike("obj-9", "chk");
        // No match and no further page means cancelled, after two requests.
        assertEquals(result("chk", false, true, null), done(1));
        assertEquals(2, hits.size());
    }

    @Test
    public void friendsAreJoinedSkippingIncompleteItems() throws Exception {
        // Items lacking an id or a name, and the bare string, are skipped.
        answer("/me/friends", "{\"data\":[{\"id\":\"2\"},{\"id\":\"1\",\"name\":\"Ann\"},\"x\",{\"name\":\"Cy\"},{\"id\":\"3\",\"name\":\"Bob\"}]}");
        NativeInterface.facebookRequestFriends("fr");
        // The kept friends are joined as "id":"name" pairs separated by commas, in response order.
        assertEquals(result("fr", true, false, "\"1\":\"Ann\",\"3\":\"Bob\""), done(1));
    }

    @Test
    public void friendPictureIsDownloadedWithTheUrlsExtension() throws Exception {
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 1, 2};
        // The picture edge returns the image URL in JSON, and the file is then downloaded from
        // that URL.
        answer("/f1/picture", "{\"data\":{\"url\":\"" + base + "/img/p.jpg?s=1\"}}");
        answers.put("/img/p.jpg", new ArrayDeque<>(Collections.singleton(image)));
        String dir = RuntimeEnvironment.getApplication().getFilesDir() + "/pics/";
        NativeInterface.facebookRequestFriendPicture("f1", dir + "f.png", 50, 60, "pic-1");
        // The saved file takes the URL's .jpg extension instead of the given .png; the query
        // string is ignored.
        assertEquals(result("pic-1", true, false, "\"f1\":\"" + dir + "f.jpg\""), done(1));
        assertArrayEquals(image, Files.readAllBytes(new File(dir + "f.jpg").toPath()));
        assertEquals("GET /f1/picture false 50 60", hit(0, "redirect", "width", "height"));
        assertEquals("GET /img/p.jpg", hit(1));
        // A target without an extension gets .jpg appended, and a width of 0 sends neither width
        // nor height.
        NativeInterface.facebookRequestFriendPicture("f1", dir + "g", 0, 60, "pic-2");
        assertEquals(result("pic-2", true, false, "\"f1\":\"" + dir + "g.jpg\""), done(2));
        assertEquals("GET /f1/picture false null null", hit(2, "redirect", "width", "height"));
    }

    @Test
    public void friendPictureDownloadLeavesTheMainThreadRunning() throws Exception {
        CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
        // This path blocks until release is counted down, holding the download open.
        server.createContext("/slow", ex -> {
            asked.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ex.sendResponseHeaders(200, 1);
            ex.getResponseBody().write(7);
            ex.close();
        });
        answer("/f1/picture", "{\"data\":{\"url\":\"" + base + "/slow/p.jpg\"}}");
        File pic = new File(RuntimeEnvironment.getApplication().getFilesDir(), "slow/f.jpg");
        NativeInterface.facebookRequestFriendPicture("f1", pic.getPath(), 50, 60, "pic");
        // The job reaches the slow download while the test thread keeps looping, and no file
        // exists before the body arrives.
        assertTrue(GameDevice.runUntil(() -> asked.getCount() == 0, 5000));
        assertFalse(pic.exists());
        release.countDown();
        assertEquals(result("pic", true, false, "\"f1\":\"" + pic.getPath() + "\""), done(1));
    }

    @Test
    public void myCredentialsGiveIdTokenNameGenderAndAge() throws Exception {
        // Full birthday in month/day/year form. The age is computed from it as of today, and the
        // gender is lowercased.
        answer("/me", "{\"id\":\"42\",\"name\":\"Ann\",\"gender\":\"FEMALE\",\"birthday\":\"01/01/2000\"}");
        NativeInterface.facebookRequestMyCredentials("me-1");
        String got = done(1), token = AccessToken.getCurrentAccessToken().getToken();
        int age = Period.between(LocalDate.of(2000, 1, 1), LocalDate.now()).getYears();
        // Result text: id, token, name, gender and age, each quoted and joined by colons.
        assertEquals(result("me-1", true, false, "\"42\":\"" + token + "\":\"Ann\":\"female\":\"" + age + "\""), got);
        // Only the listed fields are requested.
        assertEquals("GET /me id,name,birthday,age_range,gender", hit(0, "fields"));
    }

    @Test
    public void myCredentialsAgeFallsBackToRangeMinimumThenMinusOne() throws Exception {
        // A year-only birthday yields no age, so the minimum of age_range (18) is used; without a
        // range the age is -1. A missing name is empty and a missing gender is "?".
        answer("/me", "{\"id\":\"43\",\"birthday\":\"1990\",\"age_range\":{\"min\":18}}", "{\"id\":\"44\",\"birthday\":\"1990\"}");
        NativeInterface.facebookRequestMyCredentials("me-1");
        String got = done(1), token = AccessToken.getCurrentAccessToken().getToken();
        assertEquals(result("me-1", true, false, "\"43\":\"" + token + "\":\"\":\"?\":\"18\""), got);
        NativeInterface.facebookRequestMyCredentials("me-2");
        assertEquals(result("me-2", true, false, "\"44\":\"" + token + "\":\"\":\"?\":\"-1\""), done(2));
    }

    @Test
    public void requestToUsersLoadsWithRecipientsElseCancelsAndToWinsOverFilter() throws Exception {
        answer("/me/apprequests", "{\"to\":[\"5\",\"6\"]}", "{\"to\":[]}");
        // When recipients are given, no filters are sent, and an answer listing recipients reports
        // posted with no text.
        NativeInterface.facebookSendRequestToUsers("Play!", "5,6", "app_users", "Title", "req-1");
        assertEquals(result("req-1", true, false, null), done(1));
        assertEquals("POST /me/apprequests Play! Title 5,6 null", hit(0, "message", "title", "to", "filters"));
        // With no recipients, the filter is sent lowercased, and an answer with an empty to list
        // is cancelled.
        NativeInterface.facebookSendRequestToUsers("Play!", null, "App_Users", null, "req-2");
        assertEquals(result("req-2", false, true, null), done(2));
        assertEquals("POST /me/apprequests Play! null null app_users", hit(1, "message", "title", "to", "filters"));
    }

    @Test
    public void pictureWithFeedUploadsThenPostsLinkAndReportsOnce() throws Exception {
        answer("/me/photos", "{\"id\":\"ph-9\"}");
        // Uploads the picture, then posts the feed with a link built from the returned photo id,
        // and reports once for both steps.
        NativeInterface.facebookUploadPictureWithFeed("album", new byte[] {1, 2, 3}, true, feed(), "up-1");
        assertEquals(result("up-1", true, false, "OK"), done(1));
        assertNull(EngineJournal.await(DONE, 2, 300));
        // The picture bytes go up as text in object_attachment, with the album name as the
        // caption.
        assertEquals("POST /me/photos album true AQID", hit(0, "caption", "no_story", "object_attachment"));
        assertEquals("POST /me/feed https://www.facebook.com/ph-9 Game", hit(1, "link", "name"));
    }

    private static void signedIn() {
        // Signed in with only the read permission, so the jobs that follow need no sign-in.
        AccessToken.setCurrentAccessToken(new AccessToken("tok", Collections.singleton("public_profile")));
    }

    @Test
    public void graphErrorFailsLogsOutAndDropsTheQueue() throws Exception {
        signedIn();
        answer("/me/friends", "{\"error\":{\"code\":190,\"type\":\"OAuthException\",\"message\":\"Bad token\"}}");
        NativeInterface.facebookRequestFriends("a");
        NativeInterface.facebookRequestFriends("b");
        // The first job fails with the Graph error message. The token is cleared, and the queued
        // second job never runs or reports.
        assertEquals(result("a", false, false, "Bad token"), done(1));
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(EngineJournal.await(DONE, 2, 300));
        assertEquals(1, hits.size());
    }

    @Test
    public void queueRunsOneAtATimeAndDropsAnIdRunningOrQueued() throws Exception {
        signedIn();
        // A job whose id matches a running or queued one, ignoring case, is dropped: here DUP and
        // Next.
        NativeInterface.facebookRequestFriends("dup");
        NativeInterface.facebookRequestFriends("DUP");
        NativeInterface.facebookRequestMyCredentials("next");
        NativeInterface.facebookRequestFriends("Next");
        done(2);
        assertNull(EngineJournal.await(DONE, 3, 300));
        assertEquals("dup next", EngineJournal.calls(DONE).get(0).arg(1) + " " + EngineJournal.calls(DONE).get(1).arg(1));
        // Jobs run one at a time in order, and only two requests reach the server.
        assertEquals(2, hits.size());
        assertEquals("GET /me/friends", hit(0));
        assertEquals("GET /me", hit(1));
    }

    @Test
    public void requestsQueuedBeforeSignInShareOneSignIn() throws Exception {
        // Both jobs are queued while signed out; one sign-in serves both, and they then run in
        // order.
        answer("/me", "{\"id\":\"42\",\"name\":\"Ann\"}");
        NativeInterface.facebookRequestFriends("a");
        NativeInterface.facebookRequestMyCredentials("b");
        done(2);
        assertNull(EngineJournal.await(DONE, 3, 300));
        assertEquals("a b", EngineJournal.calls(DONE).get(0).arg(1) + " " + EngineJournal.calls(DONE).get(1).arg(1));
        assertEquals(2, hits.size());
        // The sign-in log line appears exactly once.
        assertEquals(1, ShadowLog.getLogsForTag("LoginManager").stream().filter(l -> l.msg.startsWith("signed in")).count());
    }

    @Test
    public void logoutClearsTheToken() {
        AccessToken.setCurrentAccessToken(new AccessToken("t", Collections.singleton("public_profile")));
        // Logout clears the current token.
        NativeInterface.facebookLogout();
        assertNull(AccessToken.getCurrentAccessToken());
    }
}

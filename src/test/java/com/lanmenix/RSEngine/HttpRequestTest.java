/*
 * Sends NativeInterface's HTTP data and file requests to a local com.sun HttpServer on a free
 * loopback port, and reads the engine's "nativeHttpRequestHandler" callbacks from EngineJournal by
 * request id. The handler records each request as one line in received and chooses its reply by
 * path: default JSON, file bytes, echo, 404, 204, 500, or a body cut short. Answers are awaited
 * through GameDevice.runUntil so that the main looper keeps running until the callback appears. As
 * used here, the callback arguments are success, id, status code, saved file path, body bytes and
 * response headers.
 */
package com.lanmenix.RSEngine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rsengine.standin.EngineJournal;
import rsengine.standin.GameDevice;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    /**
     * Includes 0 and 0xff bytes, so the saved file is checked byte for byte, not as text.
     */
    private static final byte[] FILE = {0, 1, 2, (byte) 0xff, 'd', 'a', 't', 'a'};
    private HttpServer server;
    private String base;
    /** What the server got: "METHOD /path x-one=.. x-two=.. body". */
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        EngineJournal.clear();
        GameDevice.startGame(true);
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = IOUtils.toByteArray(ex.getRequestBody());
        received.add(ex.getRequestMethod() + " " + path + " x-one=" + ex.getRequestHeaders().getFirst("X-One")
                + " x-two=" + ex.getRequestHeaders().getFirst("X-Two") + " " + new String(body, "UTF-8"));
        int code = 200;
        byte[] answer = "{\"ok\":true}".getBytes("UTF-8");
        // The reply is chosen by path. For /empty, an answer of null later sends no body. For
        // /cut, the handler declares 100 bytes, writes only the 8 bytes of FILE and closes, so the
        // client gets a short body.
        if (path.equals("/file.bin")) answer = FILE;
        else if (path.equals("/echo")) answer = body;
        else if (path.equals("/missing")) { code = 404; answer = "gone".getBytes("UTF-8"); }
        else if (path.equals("/empty")) { code = 204; answer = null; }
        else if (path.equals("/fail")) { code = 500; answer = "boom".getBytes("UTF-8"); }
        else if (path.equals("/cut")) { ex.sendResponseHeaders(200, 100); ex.getResponseBody().write(FILE); ex.close(); return; }
        ex.getResponseHeaders().add("X-Answer", "yes");
        // A length of -1 tells HttpServer to send no body; any other value is the exact body
        // length.
        ex.sendResponseHeaders(code, answer == null ? -1 : answer.length);
        if (answer != null) ex.getResponseBody().write(answer);
        ex.close();
    }

    /** The engine's answer for that request id, waited for while the main looper runs. */
    private static EngineJournal.Call answer(String id) throws Exception {
        // A one-element array lets the lambda hand back the match, because captured locals must be
        // effectively final.
        EngineJournal.Call[] found = new EngineJournal.Call[1];
        GameDevice.runUntil(() -> {
            // Each poll scans every handler call for the id in argument 1, for up to 10 seconds.
            for (EngineJournal.Call c : EngineJournal.calls("nativeHttpRequestHandler"))
                if (id.equals(c.arg(1))) found[0] = c;
            return found[0] != null;
        }, 10000);
        assertNotNull("no answer for " + id, found[0]);
        return found[0];
    }

    private static void assertAnswer(EngineJournal.Call c, boolean success, int code, String body) throws Exception {
        assertEquals(success, c.arg(0));
        assertEquals(code, c.arg(2));
        // A null expected body means the callback must carry no body bytes at all, which is not
        // the same as an empty array.
        if (body == null) assertNull(c.arg(4));
        else assertEquals(body, new String((byte[]) c.arg(4), "UTF-8"));
    }

    @Test
    public void dataAndFileRequestsAsTheEngineMakesThem() throws Exception {
        NativeInterface.performHttpDataRequest("GET", base + "/data.json", null, null, "r-1");
        NativeInterface.performHttpFileRequest("GET", base + "/file.bin", "f-1");

        EngineJournal.Call data = answer("r-1");
        assertAnswer(data, true, 200, "{\"ok\":true}");
        // Response headers arrive as CRLF-separated lines; they are lowercased so the check does
        // not depend on header-name case.
        List<String> headers = Arrays.asList(((String) data.arg(5)).toLowerCase().split("\r\n"));
        assertTrue(headers.toString(), headers.contains("x-answer:yes"));

        EngineJournal.Call file = answer("f-1");
        assertAnswer(file, true, 200, null);
        File saved = new File((String) file.arg(3));
        // The file is saved directly in the engine's temp directory and holds exactly the served
        // bytes.
        assertEquals(new File(NativeInterface.GetTempPath()), saved.getParentFile());
        assertArrayEquals(FILE, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void postSendsBodyAndHeadersDeleteArrivesAsDelete() throws Exception {
        // Request headers are passed as one CRLF-separated "Name: value" string.
        NativeInterface.performHttpDataRequest("POST", base + "/echo", "X-One: 1\r\nX-Two: two", "hello".getBytes("UTF-8"), "p-1");
        assertAnswer(answer("p-1"), true, 200, "hello");
        // The method is given in lower case but reaches the server as DELETE.
        NativeInterface.performHttpDataRequest("delete", base + "/item", null, null, "d-1");
        assertAnswer(answer("d-1"), true, 200, "{\"ok\":true}");
        // Null headers and a null body reach the server as missing headers and an empty body.
        assertEquals(Arrays.asList("POST /echo x-one=1 x-two=two hello", "DELETE /item x-one=null x-two=null "), received);
    }

    @Test
    public void failuresReportFalseWithTheirCode() throws Exception {
        // Binding and then closing a socket yields a port that nothing listens on.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int deadPort = closed.getLocalPort();
        closed.close();
        NativeInterface.performHttpDataRequest("GET", base + "/missing", null, null, "e-404");
        NativeInterface.performHttpDataRequest("GET", base + "/empty", null, null, "e-204");
        NativeInterface.performHttpDataRequest("GET", "http://127.0.0.1:" + deadPort + "/", null, null, "e-down");
        NativeInterface.performHttpFileRequest("GET", base + "/fail", "e-500");
        NativeInterface.performHttpDataRequest("GET", base + "/cut", null, null, "e-cut");

        assertAnswer(answer("e-404"), false, 404, "gone");
        // A 204 counts as failure and carries an empty body, not a null one.
        assertAnswer(answer("e-204"), false, 204, "");
        // A refused connection and a truncated body both report code 0 with no body.
        assertAnswer(answer("e-down"), false, 0, null);
        assertAnswer(answer("e-cut"), false, 0, null);
        EngineJournal.Call file = answer("e-500");
        assertAnswer(file, false, 500, null);
        // A failed file request has a null saved path as well as a null body.
        assertNull(file.arg(3));
    }
}

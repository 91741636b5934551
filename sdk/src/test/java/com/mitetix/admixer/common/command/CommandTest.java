/*
 * Tests HttpCommand against a local HttpServer on an ephemeral port. The server records POST
 * bodies and answers GETs by path: /ok returns an ad, /vast returns XML, and any other path
 * returns error 4001. The run helper executes a command, then idles Robolectric's main looper
 * while polling. The listener is delivered there, so the helper gets the AdResponse only after the
 * looper has run. DelayedCommand is tested only through the paused looper's virtual clock:
 * executing again restarts its delay, and cancel drops the pending call.
 */
package com.mitetix.admixer.common.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mitetix.admixer.common.core.AdResponse;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    private HttpServer server;
    /**
     * Filled on the server's handler thread and read only after run has seen the command complete.
     */
    private final List<String> posted = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads that port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String reply;
            if ("POST".equals(exchange.getRequestMethod())) {
                posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // Each POST is answered with success and no body, whatever it sent.
                reply = "{\"error_code\":0,\"error_msg\":\"\"}";
            } else if (exchange.getRequestURI().getPath().equals("/ok")) {
                reply = "{\"error_code\":0,\"error_msg\":\"\",\"body\":{\"adm\":\"<html></html>\"}}";
            } else if (exchange.getRequestURI().getPath().equals("/vast")) {
                reply = "<VAST version=\"3.0\"></VAST>";
            } else {
                // Any other GET path falls through to this error reply, which the error test
                // reaches with /none.
                reply = "{\"error_code\":4001,\"error_msg\":\"no ad\"}";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent as Content-Length, so the client reads the whole
            // reply.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the command and idles the main looper until its listener is called there. */
    private AdResponse run(HttpCommand command, Command[] completed) throws InterruptedException {
        command.execute();
        // A 10 second deadline keeps a command that never completes from hanging the test;
        // assertSame then fails on the null.
        long end = System.currentTimeMillis() + 10000;
        while (completed[0] == null && System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper, where HttpCommand delivers its listener
            // call.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertSame(command, completed[0]);
        return (AdResponse) command.getData();
    }

    private HttpCommand command(String url, Command[] completed, boolean[] onMain) {
        HttpCommand command = new HttpCommand(RuntimeEnvironment.getApplication(), c -> {
            // Records whether the listener ran on the main looper's thread.
            onMain[0] = Looper.myLooper() == Looper.getMainLooper();
            completed[0] = c;
        });
        command.setUrl(url);
        return command;
    }

    @Test
    public void goodReplyIsParsedAndReportedOnTheMainThread() throws Exception {
        Command[] completed = new Command[1];
        boolean[] onMain = new boolean[1];
        AdResponse response = run(command(url("/ok"), completed, onMain), completed);
        assertTrue(onMain[0]);
        assertEquals(0, response.getErrorCode());
        assertEquals("<html></html>", response.getBody().getString("adm"));
    }

    @Test
    public void serverErrorCodeAndUnreachablePortFail() throws Exception {
        Command[] completed = new Command[1];
        AdResponse response = run(command(url("/none"), completed, new boolean[1]), completed);
        assertEquals(4001, response.getErrorCode());
        assertEquals("no ad", response.getErrorMessage());

        // Opening and then closing a ServerSocket on port 0 leaves a port that nothing listens on,
        // so the connection is refused.
        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        // Must be reset, because run keeps looping only while completed[0] is null.
        completed[0] = null;
        response = run(command("http://127.0.0.1:" + freePort + "/", completed, new boolean[1]), completed);
        // A failed connection shows up as a nonzero error code with no body, not as an exception.
        assertNotEquals(0, response.getErrorCode());
        assertNull(response.getBody());
    }

    @Test
    public void nonJsonReplyIsHandedOnAsDataAndPostSendsTheBody() throws Exception {
        Command[] completed = new Command[1];
        // A reply that is not JSON still counts as success, and its raw text is put under the
        // "data" key of the body.
        AdResponse response = run(command(url("/vast"), completed, new boolean[1]), completed);
        assertEquals(0, response.getErrorCode());
        assertEquals("<VAST version=\"3.0\"></VAST>", response.getBody().getString("data"));

        completed[0] = null;
        HttpCommand post = command(url("/log"), completed, new boolean[1]);
        post.setMethod("POST");
        post.setBody("{\"a\":1}");
        run(post, completed);
        // The list holds exactly one entry: the earlier GETs added nothing, and the POST body
        // arrived unchanged.
        assertEquals(List.of("{\"a\":1}"), posted);
    }

    @Test
    public void delayedCommandWaitsItsDelayRestartsAndCancels() {
        int[] calls = new int[1];
        DelayedCommand command = new DelayedCommand(500, c -> calls[0]++);
        command.execute();
        // Advancing the clock by 499 ms stays just short of the 500 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(0, calls[0]);
        // Executing again restarts the delay. By now 998 ms have passed since the first execute
        // and nothing has fired, so the first schedule was replaced.
        command.execute();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(0, calls[0]);
        // This makes exactly 500 ms since the restart, and the single call fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, calls[0]);

        command.execute();
        command.cancel();
        // A full second passes after cancel with no further call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, calls[0]);
    }
}

/*
 * Tests DCHttpManager against a local HttpServer: requests are started and polled on the GL
 * thread, pump() delivers finished results to the engine, and the tests check state codes and the
 * completion or failure lines. The server offers a large body, an echo of method and body, an
 * empty 404 and a slow reply held by a latch; stopServer releases the latch before stopping so no
 * handler stays blocked. Each test calls start() and drains its lines first.
 */
package com.elritia.phoenix;

import android.util.SparseArray;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class HttpJobTest extends GameHarness {
    private static final int POST = 1, GET = 2;
    /**
     * 9000 characters sent whole, so the completion line is checked for the full body and its
     * length.
     */
    private static final String BIG = "0123456789".repeat(900);
    /**
     * Stays at 1 until a test or stopServer counts down; /slow waits on it for up to 5 s before
     * answering.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final ExecutorService handlers = Executors.newCachedThreadPool();
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, read back through server.getAddress() when URLs
        // are built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(handlers);
        server.createContext("/big", x -> answer(x, 200, BIG.getBytes()));
        // Answers with status 201 and "METHOD body", so a POST of "score=12" returns "POST
        // score=12", 13 bytes.
        server.createContext("/echo", x -> answer(x, 201, (x.getRequestMethod() + " " + new String(x.getRequestBody().readAllBytes())).getBytes()));
        server.createContext("/missing", x -> answer(x, 404, new byte[0]));
        server.createContext("/slow", x -> {
            try {
                // An interrupt from shutdownNow is swallowed and the handler still tries to
                // answer.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            answer(x, 200, "late".getBytes());
        });
        server.start();
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
        handlers.shutdownNow();
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        // With this HttpServer API a length of -1 means no body while 0 would mean chunked, so the
        // empty 404 sends -1.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private DCHttpManager http() {
        return DCCore.getInstance().getDCHttpManager();
    }

    /**
     * Paths starting with "/" are joined to the local server's address and full URLs pass
     * unchanged; the id comes back through a one-element array because the lambda runs on the GL
     * thread and can't assign a local.
     */
    private int request(String url, int method, byte[] body, int timeout) {
        int[] id = new int[1];
        gl.run(() -> id[0] = http().request(url.startsWith("/") ? "http://127.0.0.1:" + server.getAddress().getPort() + url : url, method, null, body, timeout, true));
        return id[0];
    }

    private int status(int id) {
        int[] status = new int[1];
        gl.run(() -> status[0] = http().status(id));
        return status[0];
    }

    /**
     * Polls up to 300 times at 10 ms, about 3 s, while the status is 0, then reads it once more,
     * so a request still running gives 0.
     */
    private int awaitStatus(int id) throws InterruptedException {
        for (int i = 0; i < 300 && status(id) == 0; ++i)
            Thread.sleep(10);
        return status(id);
    }

    /** Pumps on the GL thread until a line with the prefix reaches the engine, and gives that line */
    private String pumpUntil(String prefix) throws InterruptedException {
        List<String> lines = new ArrayList<String>();
        // pump runs on the GL thread each round; the lines of all rounds are searched, but only
        // the matching one is returned.
        for (int i = 0; i < 300; ++i) {
            gl.run(() -> http().pump());
            lines.addAll(engine());
            for (String line : lines)
                if (line.startsWith(prefix))
                    return line;
            Thread.sleep(10);
        }
        // fail throws, so the null return is never reached.
        fail("no " + prefix + " in " + lines);
        return null;
    }

    @Test
    public void getAndPostBodiesReachTheEngineAndARefusedPortFails() throws Exception {
        start();
        engine();

        int get = request("/big", GET, null, 5000);
        // The prefix ends with a space so id 1 can't match a line for id 12; the line must hold
        // the whole body and end with its length.
        String line = pumpUntil("DCHttpManager.nativeOnConnectionComplete " + get + " ");
        assertTrue(line.startsWith("DCHttpManager.nativeOnConnectionComplete " + get + " " + BIG));
        assertTrue(line.endsWith(" " + BIG.length()));

        int post = request("/echo", POST, "score=12".getBytes(), 5000);
        line = pumpUntil("DCHttpManager.nativeOnConnectionComplete " + post + " ");
        assertTrue(line, line.startsWith("DCHttpManager.nativeOnConnectionComplete " + post + " POST score=12?"));
        assertTrue(line, line.endsWith(" 13"));

        // A port that was just closed is used so the connection is refused without any network.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        int refused = request("http://127.0.0.1:" + port + "/", GET, null, 5000);
        assertEquals(DCHttpConnection.ConnectionState.CONNECTION_FINISHED_FAILED.getValue(), awaitStatus(refused));
        assertEquals("DCHttpManager.nativeOnConnectionFailed " + refused, pumpUntil("DCHttpManager.nativeOnConnection"));
    }

    @Test
    public void errorStatusFailsAndTimeoutIsAnError() throws Exception {
        start();
        engine();

        int missing = request("/missing", GET, null, 5000);
        assertEquals(DCHttpConnection.ConnectionState.CONNECTION_FINISHED_FAILED.getValue(), awaitStatus(missing));
        assertEquals("DCHttpManager.nativeOnConnectionFailed " + missing, pumpUntil("DCHttpManager.nativeOnConnection"));

        // A 300 ms timeout against a reply held up to 5 s: the timeout gives CONNECTION_ERROR
        // where the 404 gave CONNECTION_FINISHED_FAILED, yet both send the same failure line.
        int slow = request("/slow", GET, null, 300);
        assertEquals(DCHttpConnection.ConnectionState.CONNECTION_ERROR.getValue(), awaitStatus(slow));
        assertEquals("DCHttpManager.nativeOnConnectionFailed " + slow, pumpUntil("DCHttpManager.nativeOnConnection"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cancelledRequestStopsAndNothingReachesTheEngine() throws Exception {
        start();
        engine();

        int id = request("/slow", GET, null, 5000);
        // Reads the manager's private connection table and the connection's worker thread, so the
        // test can join that thread instead of polling.
        DCHttpConnection connection = ((SparseArray<DCHttpConnection>)get(http(), "connections")).get(id);
        Thread thread = (Thread)get(connection, "thread");
        // Cancelling before the latch is released means the reply arrives after the cancel;
        // joining up to 3 s lets the worker end before pump runs.
        gl.run(() -> http().cancel(id));
        release.countDown();
        thread.join(3000);
        gl.run(() -> http().pump());

        // The connection ends FINISHED_FAILED, the manager reports CONNECTION_ERROR for the id,
        // and pump sends no completion or failure line.
        assertEquals(DCHttpConnection.ConnectionState.CONNECTION_FINISHED_FAILED, connection.getState());
        assertEquals(DCHttpConnection.ConnectionState.CONNECTION_ERROR.getValue(), status(id));
        assertTrue(engine().stream().noneMatch(line -> line.startsWith("DCHttpManager.nativeOnConnection")));
    }
}

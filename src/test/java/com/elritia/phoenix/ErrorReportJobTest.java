/*
 * Checks that an error report sent before the game has a surface is held, then posted over HTTP
 * once the first frame runs. A later report is posted at once. A local server stands behind the
 * HTTP proxy properties and records each request's method, URI and body.
 */
package com.elritia.phoenix;

import android.os.Build;

import com.elritia.patrickkanefree.Hockey2014;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import host.GlThread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ErrorReportJobTest extends GameHarness {
    @Test
    public void reportMadeBeforeTheModulesIsPostedOnceTheyExistWithAppDeviceAndOsLines() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        // Port 0 lets the system pick a free port, read back for the proxy setting.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            received.add(x.getRequestMethod() + " " + x.getRequestURI() + "\n" + new String(x.getRequestBody().readAllBytes()));
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        server.start();
        String proxyHost = System.getProperty("http.proxyHost"), proxyPort = System.getProperty("http.proxyPort");
        // Plain HTTP requests now go through the local server, so the report address needs no real
        // host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            // The activity is built by hand instead of with start(), so the report can be sent
            // before a surface exists.
            game = Robolectric.buildActivity(Hockey2014.class).create().start().resume().visible().windowFocusChanged(true);
            activity = game.get();
            gl = new GlThread(activity);
            gl.run(() -> DCCore.getInstance().sendErrorReport("Crash in update", "at Game.update"));
            gl.surface(1280, 720);
            // With a surface but no frame yet, nothing is posted within 200 ms.
            assertNull(received.poll(200, TimeUnit.MILLISECONDS));
            gl.frame();

            // The body has the package, the two report strings, then the app, device and OS lines.
            assertEquals(Arrays.asList("POST http://www.crashreports.example/reportruntimeerror",
                    "com.elritia.patrickkanefree", "Crash in update", "at Game.update",
                    "App name: Hockey 2014(Hockey 2014)", "App version: 1.0",
                    "Device name: " + Build.MANUFACTURER + " " + Build.MODEL, "OS: " + Build.VERSION.RELEASE),
                    Arrays.asList(received.poll(5, TimeUnit.SECONDS).split("\n")));

            // Once the modules exist, a report is posted without waiting for a frame.
            gl.run(() -> DCCore.getInstance().sendErrorReport("Second", "now"));
            assertEquals("Second", received.poll(5, TimeUnit.SECONDS).split("\n")[2]);
        } finally {
            // The proxy properties are restored even if an assertion fails, so later tests reach
            // the network directly.
            restore("http.proxyHost", proxyHost);
            restore("http.proxyPort", proxyPort);
            server.stop(0);
        }
    }

    /**
     * A property that was unset before the test is cleared rather than set to null.
     */
    private static void restore(String name, String value) {
        if (value == null)
            System.clearProperty(name);
        else
            System.setProperty(name, value);
    }
}

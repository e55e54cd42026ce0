/*
 * Runs a log-in task against a local HTTP server and checks which configuration error it reports.
 * A configuration that is served but cannot be parsed yields Corrupted, and no server at all
 * yields IO. The server starts before each test and stops after it.
 */
package com.telvovia.sipphone.fcccommon.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** How a server task reports a failed load of the configuration (config_url: localhost:8089). */
@RunWith(RobolectricTestRunner.class)
public class AbsAppConfigurationBasedTaskTest {

    private HttpServer mServer;

    @Before
    public void serveCorruptConfiguration() throws Exception {
        // Binds only the loopback address, on port 8089.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
        mServer.createContext("/config.xml", exchange -> {
            // A truncated XML document, cut off inside an attribute, is sent with status 200 so
            // that the failure comes from parsing and not from HTTP.
            final byte[] body = "<config><executables><package platform=".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void stop() {
        mServer.stop(0);
    }

    /** The error of a log-in, as its log line tells it. */
    private static String logIn() {
        final GetAccountTask task = GetAccountTask.createWithEmailPwd(RuntimeEnvironment.getApplication(),
                "ann@example.com", "pw", null);
        task.execute();
        // Polls every 20 ms and idles the main looper each time so that work the task posts to the
        // main thread gets run.
        while (!task.isFinished()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // String.valueOf turns a null error into "null" instead of throwing.
        return String.valueOf(task.getResult().mError);
    }

    @Test
    public void aCorruptConfigurationIsToldFromAServiceOutOfReach() {
        assertEquals("Error: AppConfigurationError, [Corrupted]", logIn());
        // With the server gone, the connection itself fails.
        mServer.stop(0);
        assertEquals("Error: AppConfigurationError, [IO]", logIn());
    }
}

/*
 * Shared setup for the Robolectric app tests: each test gets a new local server, the HTTP and
 * report URLs aimed at it, cleared singletons and a started MainActivity. await advances the main
 * looper, which Robolectric otherwise holds, while background workers run. awaitUnity reads the
 * messages the app logs under the "Unity" tag and claims each log index once per test, so repeated
 * replies match in order. Scripted swaps in a server with one fixed reply for the failure cases.
 */
package com.ralbevik.balls;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jili.MoneyAdsManager;
import com.sun.net.httpserver.HttpServer;
import com.velnelin.proguard.AppContext;
import com.velnelin.proguard.HttpClient;
import com.velnelin.proguard.TaskManager;
import com.velnelin.proguard.UserStore;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import sdk.antifraud.device.report.RiskReporter;
import sdk.antifraud.device.report.SdkConfig;
import standin.StandInServer;

/**
 * Starts the app as the README's start does: a new stand-in server, the settings pointed at it,
 * and MainActivity, whose risk report has passed the device before a test begins.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StandInServer server;
    protected MainActivity activity;
    /**
     * Log indices that awaitUnity has already returned; each test instance starts with an empty
     * set.
     */
    private final Set<Integer> taken = new HashSet<>();

    @Before
    public void startApp() throws IOException {
        // The server field is static, so the previous test's server is stopped before a new one
        // starts.
        if (server != null) {
            server.stop();
        }
        server = StandInServer.start();
        HttpClient.serverUrl = server.url();
        SdkConfig.reportUrl = server.url() + "u/sm";
        // These static values would otherwise carry over from the previous test; clearing the flag
        // and both managers lets the new activity build them again.
        RiskReporter.deviceIdSent = false;
        TaskManager.instance = null;
        MoneyAdsManager.instance = null;
        // Gives every media source a length of 100 ms, so media players can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tests begin once the store is enabled; if that never happens within the wait, setup
        // still returns and the test's own checks fail.
        await(() -> UserStore.getInstance(AppContext.context).isEnabled());
    }

    /** Runs the main thread (100 ms of its time a step) and the workers until done, 5 s at most. */
    protected static void await(BooleanSupplier done) {
        // On timeout this returns without failing, so callers check afterwards; the 20 ms real
        // sleeps give worker threads time, while the looper moves 100 ms of simulated time each
        // step.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a message to Unity ("object.method: text") not taken before, takes it and returns its text. */
    protected String awaitUnity(String prefix) {
        // A one-element array lets the lambda hand its result out.
        String[] found = new String[1];
        await(() -> {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
            for (int i = 0; i < logs.size() && found[0] == null; i++) {
                // taken.add succeeds only for a new index, so a log line is never returned twice,
                // and the scan from the oldest line takes the earliest unclaimed match first.
                if (logs.get(i).msg.startsWith(prefix + ": ") && taken.add(i)) {
                    found[0] = logs.get(i).msg.substring(prefix.length() + 2);
                }
            }
            return found[0] != null;
        });
        assertNotNull("Unity got no " + prefix, found[0]);
        return found[0];
    }

    /** Logs in with WeChat through the "wxLogin" broadcast, as a new game start does. */
    protected String login() {
        com.ralbevik.balls.api.UnityRequest.logoutWX();
        // Returns the user JSON that the login sends to Canvas.wxCallBack.
        return awaitUnity("Canvas.wxCallBack");
    }

    /** A test server that answers every request with one scripted reply and keeps the requests. */
    protected static class Scripted {
        final List<String> requests = new CopyOnWriteArrayList<>();
        final HttpServer http;
        volatile int status;
        volatile String body;

        Scripted(int status, String body) throws IOException {
            this.status = status;
            this.body = body;
            // Port 0 asks for any free loopback port, and url reads the chosen port back.
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", exchange -> {
                requests.add(exchange.getRequestURI().toString());
                // The volatile fields are read on every request, so a test can change the reply
                // between requests.
                byte[] bytes = this.body.getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells HttpServer there is no body, which an empty reply such as a
                // 500 with "" needs.
                exchange.sendResponseHeaders(this.status, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            http.start();
        }

        String url() {
            return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        }
    }
}

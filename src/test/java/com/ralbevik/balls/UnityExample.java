/*
 * Drives MainActivity under Robolectric from a script, so the Unity-facing calls can be run and
 * watched end to end against StandInServer. Each script line goes to a static UnityRequest method
 * through reflection. settle then advances the main looper and gives worker threads real time.
 * printUnityMessages prints only the Unity-tagged log lines added since its last pass, tracked by
 * the static printed counter.
 */
package com.ralbevik.balls;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.ralbevik.balls.api.UnityRequest;
import com.velnelin.proguard.HttpClient;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import sdk.antifraud.device.report.SdkConfig;
import standin.StandInServer;

/**
 * Not a test: the example that plays Unity's part (the README's start command). It starts the
 * stand-in server, points the settings at it, builds MainActivity, then runs each line of the
 * calls file ("method argument") on UnityRequest, letting the main thread and the workers run
 * between calls, and prints each return value and each message that reaches Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start();
        HttpClient.serverUrl = server.url();
        SdkConfig.reportUrl = server.url() + "u/sm";
        // Robolectric's MediaPlayer shadow needs media info for each data source; this gives every
        // source a 100 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // The calls system property must name the script file; without it Paths.get(null) throws a
        // NullPointerException.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // The line is split at its first space only, so "wxtx Canvas,1" gives the method
            // "wxtx" and the argument "Canvas,1", and later spaces stay in the argument.
            String[] call = line.trim().split(" ", 2);
            System.out.println("> " + line.trim());
            Object result = invoke(call[0], call.length > 1 ? call[1] : null);
            if (result != null) {
                System.out.println("  returns " + result);
            }
            settle();
        }
        server.stop();
    }

    /**
     * Picks the first public method whose name matches and whose parameter count is 0 without an
     * argument or 1 with one, then calls it statically. Overloads of the same arity are not told
     * apart, and getMethods has no fixed order.
     */
    private static Object invoke(String name, String argument) throws Exception {
        for (Method method : UnityRequest.class.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != (argument == null ? 0 : 1)) {
                continue;
            }
            if (argument == null) {
                return method.invoke(null);
            }
            // A byte[] parameter takes comma-separated decimals, so "1, 2,-3" gives {1, 2, -3}; a
            // value outside -128..127 throws a NumberFormatException.
            if (method.getParameterTypes()[0] == byte[].class) {
                String[] parts = argument.split(",");
                byte[] bytes = new byte[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    bytes[i] = Byte.parseByte(parts[i].trim());
                }
                // The cast keeps reflection from spreading the array as separate varargs.
                return method.invoke(null, (Object) bytes);
            }
            // Any other single parameter gets the raw string, which fails with an
            // IllegalArgumentException if its type is not String.
            return method.invoke(null, argument);
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs the main thread and the workers for a while: 4 s of main-thread time, 1 s of real time. */
    private static void settle() throws InterruptedException {
        // Short sleeps alternate with 100 ms looper steps, so replies that workers post to the
        // main thread run soon after they arrive. Handlers started that way can then run their own
        // delayed work within the same settle.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            printUnityMessages();
        }
    }

    /**
     * ShadowLog keeps every log line, so this index of the next line to print lets each pass print
     * only the new ones; it carries over between settles.
     */
    private static int printed;

    private static void printUnityMessages() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        for (; printed < logs.size(); printed++) {
            System.out.println("  Unity <- " + logs.get(printed).msg);
        }
    }
}

/*
 * Checks the device risk report that RiskReporter sends. The tests cover four things: starting
 * MainActivity uploads the device fields with a Shumei id, and a REJECT reply then turns
 * withdrawal off; each riskLevel maps to a callback type; a reply whose ret is not 200 is retried;
 * and when immd5 is included. Each test points SdkConfig.reportUrl at a Scripted server, sets the
 * reply body it should give, and reads back the request strings that server recorded. Static flags
 * on RiskReporter and SmAntiFraud are set back by hand before the tests whose outcome depends on
 * them.
 */
package com.ralbevik.balls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ishumei.smantifraud.SmAntiFraud;
import com.ralbevik.balls.api.UnityRequest;
import com.velnelin.proguard.TaskManager;
import com.velnelin.proguard.UserStore;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTelephonyManager;

import sdk.antifraud.device.report.RiskReporter;
import sdk.antifraud.device.report.SdkConfig;

/** The device risk report that MainActivity starts, and the rules it rests on. */
public class RiskReportTest extends AppTestBase {
    /**
     * A reply with ret 200 and riskLevel PASS; the retry test swaps it in to end the retrying.
     */
    private static final String PASS = "{\"ret\":200,\"data\":{\"riskLevel\":\"PASS\"}}";

    private static List<String> keys(String request) {
        List<String> keys = new ArrayList<>();
        for (String pair : request.substring(request.indexOf('?') + 1).split("&")) {
            keys.add(pair.substring(0, pair.indexOf('=')));
        }
        return keys;
    }

    /** Uploads with the id and returns the request that reached the report server. */
    private String upload(Scripted report) {
        // Remembering the count lets the method return the request made by this upload rather than
        // one left by an earlier call on the same server.
        int before = report.requests.size();
        List<String> got = new CopyOnWriteArrayList<>();
        RiskReporter.upload(activity, "id", (type, raw) -> got.add(type + " " + raw));
        // The callback fires only after a reply came back, so by then the request is already
        // recorded.
        await(() -> !got.isEmpty());
        return report.requests.get(before);
    }

    @Test
    public void startReportsTheDeviceAndRejectStopsWithdrawal() throws Exception {
        // Empties the private device id so that the SmAntiFraud code must assign a new one when
        // MainActivity registers its callback; the check below then sees an id made during this
        // start.
        Field id = SmAntiFraud.class.getDeclaredField("deviceId");
        id.setAccessible(true);
        id.set(null, "");
        Scripted report = new Scripted(200, "{\"ret\":200,\"data\":{\"riskLevel\":\"REJECT\"}}");
        SdkConfig.reportUrl = report.url() + "u/sm";
        // These flags are static, so they are set back to false; otherwise what an earlier upload
        // left could change what this start sends.
        RiskReporter.deviceIdSent = false;
        RiskReporter.sdkReady = false;
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the REJECT reply to reach UserStore, which shows up as the user no longer
        // being enabled.
        await(() -> !UserStore.getInstance(activity).isEnabled());
        assertFalse(UserStore.getInstance(activity).isEnabled());
        String request = report.requests.get(0);
        // The id comes from SmAntiFraud.registerServerIdCallback, which prefixes "sm", so this
        // also shows that the upload waited for that callback.
        assertTrue(request, request.contains("deviceid_sm=" + SmAntiFraud.getDeviceId()) && SmAntiFraud.getDeviceId().startsWith("sm"));
        assertTrue(request, request.contains("app=com.ralbevik.balls"));
        // containsAll checks presence only, so the order of the keys and any extra keys do not
        // matter.
        assertTrue(keys(request).containsAll(List.of("w", "h", "model", "manu", "sysv", "local", "opcode", "net",
                "sdkna", "appv", "appvn", "anid", "tk", "plat", "channel", "ts", "mac")));
        // Even with a withdrawal code fetched after login, wxtx is expected to answer "false" to
        // Canvas.onTXCallBack, because the earlier REJECT disabled the user.
        login();
        UnityRequest.getTaskRewardB();
        await(() -> !TaskManager.getInstance().withdrawCodes.isEmpty());
        UnityRequest.wxtx("Canvas,1");
        assertEquals("false", awaitUnity("Canvas.onTXCallBack"));
    }

    @Test
    public void riskLevelsMapToRiskTypes() throws Exception {
        // The body starts empty and is replaced before each upload in the loop.
        Scripted report = new Scripted(200, "");
        SdkConfig.reportUrl = report.url();
        List<String> results = new ArrayList<>();
        // "ODD" is not one of the four known levels; it is expected to come out as OTHER with the
        // raw reply attached, while the known levels give a null raw.
        for (String level : new String[]{"PASS", "REVIEW", "REJECT", "VERIFY", "ODD"}) {
            report.body = "{\"ret\":200,\"data\":{\"riskLevel\":\"" + level + "\"}}";
            List<String> got = new CopyOnWriteArrayList<>();
            RiskReporter.upload(activity, "id", (type, raw) -> got.add(type + " " + raw));
            await(() -> !got.isEmpty());
            // Only the first callback of each upload is kept.
            results.add(got.get(0));
        }
        assertEquals(List.of("PASS null", "REVIEW null", "REJECT null", "VERIFY null",
                "OTHER {\"ret\":200,\"data\":{\"riskLevel\":\"ODD\"}}"), results);
    }

    @Test
    public void otherRetRetriesAfterFiveSecondsAndAReplyEndsSending() throws Exception {
        // HTTP status 200 but ret 500, the case that has to be retried.
        Scripted report = new Scripted(200, "{\"ret\":500}");
        SdkConfig.reportUrl = report.url();
        RiskReporter.deviceIdSent = false;
        List<String> got = new CopyOnWriteArrayList<>();
        RiskReporter.upload(activity, "id", (type, raw) -> got.add(type.name()));
        // Polls up to 250 × 20 ms = 5 s of real time for deviceIdSent to turn true before the main
        // looper clock is moved.
        for (int i = 0; i < 250 && !RiskReporter.deviceIdSent; i++) {
            Thread.sleep(20);
        }
        // 4900 ms of looper time is just under the 5 s retry delay, and the 300 ms real sleep
        // gives a worker time to send anything due, so the request count must still be 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        Thread.sleep(300);
        assertEquals(1, report.requests.size());
        report.body = PASS;
        // 4900 + 200 = 5100 ms crosses the delay, so the retry goes out and now gets the PASS
        // body.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        await(() -> !got.isEmpty());
        assertEquals(List.of("PASS"), got);
        assertEquals(2, report.requests.size());
        // Once a reply has been handled, a further sendDeviceId is expected to send nothing, so
        // the count stays at 2.
        RiskReporter.sendDeviceId(activity, (type, raw) -> got.add(type.name()), null);
        Thread.sleep(300);
        assertEquals(2, report.requests.size());
    }

    @Test
    public void immd5IsTheMd5OfAPermittedId() throws Exception {
        Scripted report = new Scripted(200, PASS);
        SdkConfig.reportUrl = report.url();
        ShadowTelephonyManager telephony = shadowOf(activity.getSystemService(TelephonyManager.class));
        telephony.setImei(0, "490154203237518");
        // keys() is used for absence so that only a parameter name counts, not matching text
        // inside some value.
        assertFalse(keys(upload(report)).contains("immd5"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The same IMEI now gives a fixed immd5 value once READ_PHONE_STATE is granted.
        assertTrue(upload(report).contains("immd5=0eaed834a1e6f4b2bf0c024e0013dea1"));
        // With the permission still granted, a null IMEI is expected to drop the key.
        telephony.setImei(0, null);
        assertFalse(keys(upload(report)).contains("immd5"));
    }
}

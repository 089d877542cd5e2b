/*
 * Checks the shell features the game calls on MainActivity: the back-press exit, vibration, the
 * splash and resume notices, the key-value store, the rating dialog, analytics logging, byte
 * formatting and the red-packet sound. Each result is read back from the "Unity" or
 * "GameAnalytics" log, from the shadowed system services, or from Robolectric's latest toast and
 * dialog.
 */
package com.ralbevik.balls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;

import com.ralbevik.balls.api.UnityRequest;
import com.ralbevik.balls.manager.SharedPreferencesUtil;
import com.ralbevik.balls.utils.BackgroundMusic;
import com.unity3d.player.UnityPlayer;

import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The app shell's jobs, through UnityRequest as MainActivity joins it. */
public class AppShellTest extends AppTestBase {

    @Test
    public void startJoinsTheActivity() {
        assertSame(activity, UnityPlayer.currentActivity);
        // The first back press only shows a toast, and a second press finishes the activity.
        UnityRequest.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("再按一下退出游戏", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        UnityRequest.onBackPressed();
        assertTrue(activity.isFinishing());
        // A back press from the game side echoes its argument to GameMainPanel.
        UnityRequest.UnityBackPressed("x");
        assertEquals("x", awaitUnity("GameMainPanel.onBackPressed"));
    }

    @Test
    public void vibrates() {
        UnityRequest.Vibrate("200");
        assertEquals(200, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void noticesReachUnity() {
        UnityRequest.onSplashViewGone();
        UnityRequest.onSplashClose();
        UnityRequest.onResume();
        assertEquals("true", awaitUnity("GameManager.OnStartADCloseEvent"));
        assertEquals("close", awaitUnity("SignInPanel.onSplashClose"));
        assertEquals("suss", awaitUnity("GamePanel.onResume"));
        // openGame sends the stored "wxlogin" JSON unchanged to Canvas.wxCallBack.
        SharedPreferencesUtil.setParam(activity, "wxlogin", "{\"nickName\":\"stored\"}");
        UnityRequest.openGame();
        assertEquals("{\"nickName\":\"stored\"}", awaitUnity("Canvas.wxCallBack"));
    }

    @Test
    public void keyValueStore() {
        // getSP takes "key,default" and returns the stored value or else the default; a bare key
        // with no comma gives "null", and setSP with a bare key leaves "level" unset, so its
        // default still comes back.
        UnityRequest.setSP("score,12");
        assertEquals("12", UnityRequest.getSP("score,0"));
        assertEquals("7", UnityRequest.getSP("level,7"));
        assertEquals("null", UnityRequest.getSP("score"));
        UnityRequest.setSP("level");
        assertEquals("7", UnityRequest.getSP("level,7"));
    }

    @Test
    public void showsRating() {
        UnityRequest.showRating("");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void analyticsEvents() {
        UnityRequest.levelStart("3");
        // A missing duration is logged as 0.0 and a given one as a double; a custom event carries
        // a value only when one is passed.
        UnityRequest.levelComplete("3,45");
        UnityRequest.levelComplete("3");
        UnityRequest.customerEvent("win");
        UnityRequest.customerEvent("win,5");
        String events = ShadowLog.getLogsForTag("GameAnalytics").stream().map(i -> i.msg).collect(Collectors.joining("|"));
        assertEquals("levelStart 3|levelComplete 3 45.0|levelComplete 3 0.0|customerEvent win|customerEvent win 5", events);
    }

    @Test
    public void bytesToString() {
        // Bytes are joined as signed decimals with no separator, so 1, -2, 30 give "1-230".
        assertEquals("1-230", UnityRequest.ByteToString(new byte[]{1, -2, 30}));
    }

    @Test
    public void redPacketPlaysItsSound() {
        // startHB also starts the background music player, which can play because setup gives
        // every media source a length.
        UnityRequest.startHB();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BackgroundMusic.getInstance(activity).mediaPlayer.isPlaying());
    }
}

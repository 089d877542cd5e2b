/*
 * Drives the game's ad features through UnityRequest the way the game calls them. Each test then
 * checks the replies logged as Unity messages, the dialogs shown and the banner views attached.
 * Red packets are paid into the wallet and reported as "amount,total,doubled", and rewarded video
 * reports loading, success or failure. GdtBannerAd is tested directly for its load, failure and
 * poll rules. Every test starts from the fresh app and server that AppTestBase builds.
 */
package com.ralbevik.balls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;

import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;
import com.ralbevik.balls.api.UnityRequest;
import com.velnelin.proguard.AdEntry;
import com.velnelin.proguard.AdStateListener;
import com.velnelin.proguard.GdtBannerAd;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The ad jobs: red packets, level-up, rewarded video, banners and the app icon. */
public class AdJobsTest extends AppTestBase {

    /**
     * Waits until the newest alert dialog exists and is showing, then returns it; if the wait runs
     * out it can return null or a hidden dialog, and the caller's next step fails.
     */
    private static AlertDialog shownDialog() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Asserts that Unity got "amount,total,doubled" with total = the wallet before + amount. */
    private void assertPaid(double before, String doubled) {
        // Takes the next MoneyCallback not yet claimed, so payments made one after another are
        // each matched to a new message.
        String[] paid = awaitUnity("Canvas.MoneyCallback").split(",");
        assertEquals(doubled, paid[2]);
        // Checks the total against the wallet read before the payment, e.g. a wallet of 0.5 plus
        // an amount of 0.3 must report 0.8, within rounding.
        assertEquals(before + Double.parseDouble(paid[0]), Double.parseDouble(paid[1]), 1e-9);
        // The wallet that UnityRequest reports must already equal the total that was paid.
        assertEquals(paid[1], UnityRequest.getMoney());
    }

    @Test
    public void redPackets() {
        UnityRequest.setMoneyChangedListener("Canvas");
        assertEquals("false", UnityRequest.isHbAvailable());
        assertEquals("0", UnityRequest.getHbState());
        UnityRequest.startHB();
        // The first red packet pays through the positive button without a video, so doubled is
        // "false".
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertPaid(0, "false");
        UnityRequest.startHB();
        AlertDialog dialog = shownDialog();
        assertEquals("1", UnityRequest.getHbState());
        // Closing with the negative button reports "close" and leaves a packet available for getHB
        // to pay.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("close", awaitUnity("Canvas.HBCallback"));
        assertEquals("true", UnityRequest.isHbAvailable());
        double wallet = Double.parseDouble(UnityRequest.getMoney());
        UnityRequest.getHB();
        assertPaid(wallet, "false");
        // A second getHB straight after a payment finds no packet and only reports "close".
        UnityRequest.getHB();
        assertEquals("close", awaitUnity("Canvas.HBCallback"));
        UnityRequest.startHB();
        dialog = shownDialog();
        // closeEvent both reports "close" and dismisses the open red-packet dialog.
        UnityRequest.closeEvent();
        assertEquals("close", awaitUnity("Canvas.HBCallback"));
        assertFalse(dialog.isShowing());
        wallet = Double.parseDouble(UnityRequest.getMoney());
        // Paying through the video path marks the payment as doubled.
        UnityRequest.startHBVideo("true");
        assertPaid(wallet, "true");
        UnityRequest.startHB();
        UnityRequest.closeEvent();
        awaitUnity("Canvas.HBCallback");
        wallet = Double.parseDouble(UnityRequest.getMoney());
        // completeVideo after a closed packet still pays doubled and uses up the available packet.
        UnityRequest.completeVideo();
        assertPaid(wallet, "true");
        assertEquals("false", UnityRequest.isHbAvailable());
    }

    @Test
    public void levelUpDialogCloses() {
        UnityRequest.setTaskCompleteListener("Canvas");
        UnityRequest.setLevelUpCloseListener("Canvas");
        // Closing the level-up dialog sends both the task notice and the level-close notice, and
        // it makes a red packet available.
        UnityRequest.levelUp("5");
        shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("onLevelUpClosed", awaitUnity("Canvas.TaskCallBack"));
        assertEquals("suss", awaitUnity("Canvas.onLevelClose"));
        assertEquals("true", UnityRequest.isHbAvailable());
    }

    @Test
    public void rewardedVideo() {
        assertEquals("false", UnityRequest.isCarpPlayable());
        UnityRequest.showVideo("Canvas");
        // Showing before any initVideo answers "loading" instead of playing.
        assertEquals("loading", awaitUnity("Canvas.VideoCallback"));
        UnityRequest.initVideo("Canvas");
        await(() -> "suss".equals(UnityRequest.isCarpPlayable()));
        UnityRequest.showVideo("Canvas");
        assertEquals("suss", awaitUnity("Canvas.VideoCallback"));
        // A played video is used up and is not playable again until another initVideo.
        assertEquals("false", UnityRequest.isCarpPlayable());
        UnityRequest.initVideo("Canvas");
        shadowOf(Looper.getMainLooper()).idle();
        UnityRequest.showVideo("Canvas");
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the ad dialog before the video completes makes the reply "false".
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("false", awaitUnity("Canvas.VideoCallback"));
        // initWithShowVideo loads and plays in one call and answers "suss".
        UnityRequest.initWithShowVideo("Canvas");
        assertEquals("suss", awaitUnity("Canvas.VideoCallback"));
    }

    @Test
    public void bannerAds() {
        UnityRequest.loadCardAd();
        shadowOf(Looper.getMainLooper()).idle();
        UnityRequest.showCardAd();
        // showCardAd presents the loaded banner as the view of an alert dialog.
        assertTrue(shadowOf(shownDialog()).getView() instanceof UnifiedBannerView);
        UnityRequest.showHbNativeAd("");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // showHbNativeAd adds the banner as the last child of the content view, and
        // closeHbNativeAd removes it again.
        await(() -> content.getChildAt(content.getChildCount() - 1) instanceof UnifiedBannerView);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof UnifiedBannerView);
        UnityRequest.closeHbNativeAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(content.getChildAt(content.getChildCount() - 1) instanceof UnifiedBannerView);
    }

    @Test
    public void gdtBannerRules() {
        List<String> events = new ArrayList<>();
        // With the arguments 1 and 0 the load fails at once: one "failed" event, no banner view,
        // and loadFailed set.
        GdtBannerAd unknown = new GdtBannerAd(activity, 1, 0);
        unknown.listener = new AdStateListener() {
            @Override
            public void onLoaded(String source, long startLoadTime) {
                events.add("loaded");
            }

            @Override
            public void onLoadFailed(String source, long startLoadTime) {
                events.add("failed");
            }

            @Override
            public void onTimeout(String source, long startLoadTime) {
                events.add("timeout");
            }
        };
        unknown.loadAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("failed"), events);
        assertNull(unknown.bannerView);
        assertTrue(unknown.loadFailed);

        GdtBannerAd ad = new GdtBannerAd(activity, 85, 0);
        // The test banner view fails every load while noAd is set; the finally block clears it so
        // that later loads and later tests can fill.
        UnifiedBannerView.noAd = new AdError(5004, "no fill");
        try {
            ad.loadAd();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            UnifiedBannerView.noAd = null;
        }
        assertEquals(0, ad.getValidCount());
        assertTrue(ad.loadFailed);
        // After two successful loads the list holds exactly one valid ad.
        ad.loadAd();
        shadowOf(Looper.getMainLooper()).idle();
        ad.loadAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ad.getValidCount());
        AdEntry loaded = ad.validAds.get(0);
        // An entry with no banner is put first, yet pollAd returns the loaded ad, and a second
        // poll finds nothing.
        ad.validAds.add(0, new AdEntry(activity, 85, null));
        assertSame(loaded, ad.pollAd());
        assertNull(ad.pollAd());
        // After setEnabled(0) a load adds no ad and leaves loading false.
        ad.setEnabled(0);
        ad.loadAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ad.getValidCount());
        assertFalse(ad.loading);
    }

    @Test
    public void appIcon() {
        byte[] png = Base64.decode(UnityRequest.getAppIconBytes(), Base64.DEFAULT);
        assertNotNull(png);
        // The icon arrives as Base64, and bytes 1 to 3 of a PNG read "PNG".
        assertEquals("PNG", new String(png, 1, 3));
        UnityRequest.setOnRewardedListener("Canvas");
        // An icon click answers "suss" to the object set as the rewarded listener.
        UnityRequest.onIconClicked();
        assertEquals("suss", awaitUnity("Canvas.IconCallBack"));
    }
}

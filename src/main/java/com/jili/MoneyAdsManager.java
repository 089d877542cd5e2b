package com.jili;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.pkx.CarpError;
import com.pkx.RewardedVideo;
import com.pkx.VideoListener;
import com.unity3d.player.UnityPlayer;
import com.velnelin.proguard.AdEntry;
import com.velnelin.proguard.AdStateListener;
import com.velnelin.proguard.AppContext;
import com.velnelin.proguard.AppLog;
import com.velnelin.proguard.GdtBannerAd;
import com.velnelin.proguard.TaskManager;
import com.velnelin.proguard.UserStore;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.UUID;

/**
 * The money SDK's facade. Coins, tasks and withdrawals live on the money server (TaskManager);
 * red packets are paid into a local wallet kept in UserStore; ads are GDT banners and pkx videos.
 */
public class MoneyAdsManager {
    /** The tid of the red packet's native banner. */
    public static final int HB_TID = 85;
    /** The tid of the card ad. */
    public static final int CARD_TID = 86;
    public static MoneyAdsManager instance = null;

    private IMoneyChangedListener moneyChangedListener;
    private ILevelUpCloseListener levelUpCloseListener;
    private IRewardedListener rewardedListener;
    /** The waiting red packet in cents, 0 when none waits. */
    private int waitingCents;
    private AlertDialog dialog;
    private GdtBannerAd cardAd;
    private GdtBannerAd nativeAd;
    private AdEntry nativeEntry;
    private final Random random = new Random();

    public static synchronized MoneyAdsManager getInstance() {
        if (instance == null) {
            instance = new MoneyAdsManager();
        }
        return instance;
    }

    private static UserStore store() {
        return UserStore.getInstance(AppContext.context);
    }

    public void login(ILoginCallBack callBack) {
        TaskManager.getInstance().login(callBack);
    }

    public int getCoins() {
        return TaskManager.getInstance().getCoins();
    }

    public int getNumber() {
        return TaskManager.getInstance().getNumber();
    }

    public void setCoinsChangeListener(ICoinsChangeListener listener) {
        TaskManager.getInstance().coinsListener = listener;
    }

    public void setTaskCompleteListener(ITaskCompleteListener listener) {
        TaskManager.getInstance().taskCompleteListener = listener;
    }

    public void getTaskState(ITaskCallBack callBack) {
        TaskManager.getInstance().registerTaskCallBack(callBack);
    }

    public void completeSignIn(ISignCallBack callBack) {
        TaskManager.getInstance().signIn(callBack);
    }

    public void wxtx(int amount, IWxtxCallBack callBack) {
        TaskManager.getInstance().withdraw(amount, callBack);
    }

    public void getTxRecord(ITxRecordCallBack callBack) {
        TaskManager.getInstance().getWithdrawRecords(callBack);
    }

    public void getPlayersList(IPlayerListCallBack callBack) {
        TaskManager.getInstance().getRandomPlayers(callBack);
    }

    public void getTaskRewardB() {
        TaskManager.getInstance().claimDailyReward();
    }

    public void getTaskReward(int taskId, int duration, boolean doubled) {
        TaskManager manager = TaskManager.getInstance();
        manager.claimTask(manager.getTaskCode(taskId), duration, doubled);
    }

    public boolean newTaskCompleted(int taskId) {
        return !TaskManager.getInstance().isTaskPending(taskId);
    }

    /**
     * Fetches the task state and lists its rows; a tap withdraws that row's amount. The task
     * callback that Unity registered is put back once the rows have come.
     */
    public void tx(Activity activity) {
        TaskManager manager = TaskManager.getInstance();
        ITaskCallBack registered = manager.taskCallBack;
        manager.registerTaskCallBack((todayAlready, tasks) -> {
            manager.taskCallBack = registered;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("提现");
            if (tasks == null || tasks.isEmpty()) {
                builder.setMessage("暂无可提现的金额");
            } else {
                String[] rows = new String[tasks.size()];
                for (int i = 0; i < rows.length; i++) {
                    TxTask task = tasks.get(i);
                    rows[i] = "¥" + task.getCurTaskMoney() + "  " + task.getNeedCount() + "/" + task.getTotalCount();
                }
                builder.setItems(rows, (d, which) -> wxtx(tasks.get(which).getCurTaskMoney(), new IWxtxCallBack() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(activity, "提现成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFail() {
                        Toast.makeText(activity, "提现失败", Toast.LENGTH_SHORT).show();
                    }
                }));
            }
            show(builder, () -> {
            });
        });
    }

    public String getUid() {
        String uid = store().getPreferences().getString("key_uid", "");
        if (uid.isEmpty()) {
            uid = UUID.randomUUID().toString();
            store().putString("key_uid", uid);
        }
        return uid;
    }

    /** The local wallet. */
    public double getTotalMoney() {
        return Double.parseDouble(store().getPreferences().getString("key_money", "0"));
    }

    public void setMoneyChangedListener(IMoneyChangedListener listener) {
        moneyChangedListener = listener;
    }

    public void setLevelUpCloseListener(ILevelUpCloseListener listener) {
        levelUpCloseListener = listener;
    }

    public void setOnRewardedListener(IRewardedListener listener) {
        rewardedListener = listener;
    }

    private void makeHbWait() {
        if (waitingCents == 0) {
            waitingCents = 1 + random.nextInt(100);
        }
    }

    public boolean isHbAvailable() {
        return waitingCents > 0;
    }

    public int getHbState() {
        return isHbAvailable() ? 1 : 0;
    }

    /**
     * Shows the waiting red packet, making one wait if none does.
     */
    public void hb(Activity activity) {
        makeHbWait();
        show(new AlertDialog.Builder(activity)
                .setTitle("红包")
                .setMessage("恭喜发财，大吉大利")
                .setPositiveButton("开", (d, which) -> getHb(false)), this::noMoneyClose);
    }

    /**
     * Pays the waiting red packet into the wallet, twice its amount when doubled.
     */
    public void getHb(boolean doubled) {
        if (waitingCents == 0) {
            noMoneyClose();
            return;
        }
        int cents = doubled ? waitingCents * 2 : waitingCents;
        waitingCents = 0;
        long totalCents = Math.round(getTotalMoney() * 100) + cents;
        store().putString("key_money", String.valueOf(totalCents / 100.0));
        if (moneyChangedListener != null) {
            moneyChangedListener.onMoneyChanged(cents / 100.0, totalCents / 100.0, doubled);
        }
    }

    private void noMoneyClose() {
        if (moneyChangedListener != null) {
            moneyChangedListener.onNoMoneyClose();
        }
    }

    public void playVideoAd(boolean doubled) {
        playVideo(() -> getHb(doubled), this::noMoneyClose);
    }

    public void completeVideo() {
        getHb(true);
    }

    /**
     * A red packet waits for the level reached; taking it or closing the dialog ends the level-up.
     */
    public void levelUp(int level) {
        makeHbWait();
        show(new AlertDialog.Builder(UnityPlayer.currentActivity)
                .setTitle("恭喜升到第" + level + "级")
                .setMessage("领取升级红包")
                .setPositiveButton("领取", (d, which) -> {
                    getHb(false);
                    levelUpClosed();
                }), this::levelUpClosed);
    }

    private void levelUpClosed() {
        ITaskCompleteListener listener = TaskManager.getInstance().taskCompleteListener;
        if (listener != null) {
            listener.onLevelUpClosed();
        }
        if (levelUpCloseListener != null) {
            levelUpCloseListener.onLevelUpClose();
        }
    }

    /**
     * Shows an SDK dialog whose close button, back key and closeEvent all take onClose.
     */
    private void show(AlertDialog.Builder builder, Runnable onClose) {
        dialog = builder.setNegativeButton("关闭", (d, which) -> onClose.run())
                .setOnCancelListener(d -> onClose.run())
                .show();
    }

    /**
     * Closes the SDK dialog that shows, through its close path.
     */
    public void closeEvent() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    public void onIconClicked() {
        playVideo(() -> {
            if (rewardedListener != null) {
                rewardedListener.onRewarded();
            }
        }, () -> {
        });
    }

    /**
     * Loads a video of the SDK's own and plays it as soon as it can.
     */
    private void playVideo(Runnable watched, Runnable notWatched) {
        Activity activity = UnityPlayer.currentActivity;
        RewardedVideo[] video = new RewardedVideo[1];
        video[0] = new RewardedVideo(new VideoListener() {
            private boolean completed;

            @Override
            public void onPlayable() {
                video[0].show(activity);
            }

            @Override
            public void onCompleted() {
                completed = true;
            }

            @Override
            public void onClose() {
                (completed ? watched : notWatched).run();
            }

            @Override
            public void onError(CarpError carpError) {
                AppLog.logMessage("video error : ", carpError.getErrorMessage());
                notWatched.run();
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onClick() {
            }

            @Override
            public void onEnd() {
            }
        });
        video[0].load();
    }

    public void loadCardAd() {
        cardAd = new GdtBannerAd(AppContext.context, CARD_TID, SystemClock.elapsedRealtime());
        cardAd.loadAd();
    }

    public void showCardAd() {
        AdEntry entry = cardAd == null ? null : (AdEntry) cardAd.pollAd();
        if (entry == null) {
            AppLog.logMessage("showCardAd : ", "no card ad loaded");
            return;
        }
        show(new AlertDialog.Builder(UnityPlayer.currentActivity).setView(entry.view), () -> {
        });
    }

    /**
     * Loads a banner for tid and shows it at the bottom of the current activity.
     */
    public void showHbNativeAd(int tid) {
        closeHbNativeAd();
        Activity activity = UnityPlayer.currentActivity;
        GdtBannerAd ad = new GdtBannerAd(activity, tid, SystemClock.elapsedRealtime());
        nativeAd = ad;
        ad.listener = new AdStateListener() {
            @Override
            public void onLoaded(String source, long startLoadTime) {
                if (ad != nativeAd) {
                    return;
                }
                nativeEntry = (AdEntry) ad.pollAd();
                if (nativeEntry != null) {
                    activity.addContentView(nativeEntry.view, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
                }
            }

            @Override
            public void onLoadFailed(String source, long startLoadTime) {
                AppLog.logValue("native ad failed, tid : ", tid);
            }

            @Override
            public void onTimeout(String source, long startLoadTime) {
                AppLog.logValue("native ad timeout, tid : ", tid);
            }
        };
        ad.loadAd();
    }

    public void closeHbNativeAd() {
        if (nativeEntry != null) {
            nativeEntry.destroy();
            nativeEntry = null;
        }
        if (nativeAd != null) {
            nativeAd.destroyAll();
            nativeAd = null;
        }
    }

    /**
     * The app's launcher icon as PNG bytes, or null when the app has none.
     */
    public byte[] getAppIconBytes() {
        Context context = AppContext.context;
        int icon = context.getApplicationInfo().icon;
        Bitmap bitmap = icon == 0 ? null : BitmapFactory.decodeResource(context.getResources(), icon);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}

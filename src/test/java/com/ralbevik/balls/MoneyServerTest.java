/*
 * Exercises the money-server features end to end: WeChat login, coin rewards, task status,
 * sign-in, withdrawals with their records, and the players list. Each runs through UnityRequest or
 * TaskManager against the test server and is read back from Unity messages or the stored user
 * state. Several tests point HttpClient.serverUrl at a Scripted server to check replies without a
 * token, error statuses and bodies that are not JSON. taskFetchOrdersRowsAndKeepsTheFirstCode
 * feeds a reply straight to TaskFetchCallback to pin down its row order and its code rules.
 */
package com.ralbevik.balls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.jili.ILoginCallBack;
import com.jili.TxTask;
import com.ralbevik.balls.api.UnityRequest;
import com.velnelin.proguard.HttpClient;
import com.velnelin.proguard.TaskFetchCallback;
import com.velnelin.proguard.TaskManager;
import com.velnelin.proguard.UserStore;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The money-server jobs, through UnityRequest, TaskManager and HttpClient to the stand-in server. */
public class MoneyServerTest extends AppTestBase {

    /**
     * A new wrapper on each call over the same preferences file, so it always reads current
     * values.
     */
    private UserStore store() {
        return UserStore.getInstance(activity);
    }

    @Test
    public void loginStoresTheUser() {
        String user = login();
        // The user JSON carries a nickname that starts with "微信用户", and a token is stored.
        assertTrue(user, user.contains("\"nickName\":\"微信用户"));
        assertFalse(store().getToken().isEmpty());
        UnityRequest.openGame();
        // openGame repeats the exact login reply.
        assertEquals(user, awaitUnity("Canvas.wxCallBack"));
        assertEquals(UnityRequest.getUid(), UnityRequest.getUid());
    }

    @Test
    public void rewardsChangeTheCoins() {
        login();
        UnityRequest.setCoinsChangeListener("Canvas");
        UnityRequest.setTaskCompleteListener("Canvas");
        // Task 6 is not completed before any reward has been taken.
        assertEquals("false", UnityRequest.newTaskCompleted("6"));
        UnityRequest.getTaskRewardB();
        // The reply reads as added coins, added number, then the coin and number totals: 100,1
        // brings the totals to 100 and 1, and then 200,2 brings them to 300 and 3.
        assertEquals("100,1,100,1", awaitUnity("Canvas.onCoinCallBack"));
        assertEquals("onTaskCompleted", awaitUnity("Canvas.TaskCallBack"));
        UnityRequest.getTaskReward("2,1,true");
        assertEquals("200,2,300,3", awaitUnity("Canvas.onCoinCallBack"));
        assertEquals("300", UnityRequest.getCoins());
        assertEquals("3", UnityRequest.getNumber());
        // Zeroing the local coins and refreshing shows that the server's count of 300 comes back.
        store().setCoins(0);
        TaskManager.getInstance().refreshUserInfo();
        await(() -> "300".equals(UnityRequest.getCoins()));
        assertEquals("300", UnityRequest.getCoins());
        login();
        // A new login refreshes the tasks, so task 6 now reads completed while 0 and 99 stay
        // false.
        await(() -> "true".equals(UnityRequest.newTaskCompleted("6")));
        assertEquals("true", UnityRequest.newTaskCompleted("6"));
        assertEquals("false", UnityRequest.newTaskCompleted("0"));
        assertEquals("false", UnityRequest.newTaskCompleted("99"));
    }

    @Test
    public void taskStateInTheFetchOrder() {
        login();
        // The rows keep the server's order, task type 2 first and then 0 and 1, under
        // todayAlready.
        UnityRequest.getTaskState("Canvas");
        assertEquals("{\"todayAlready\":false,\"TxTask\":["
                + "{\"CurMoney\":1,\"NeedCount\":100,\"Status\":0,\"TaskType\":2,\"TotalCount\":100},"
                + "{\"CurMoney\":5,\"NeedCount\":0,\"Status\":0,\"TaskType\":0,\"TotalCount\":3},"
                + "{\"CurMoney\":10,\"NeedCount\":0,\"Status\":0,\"TaskType\":1,\"TotalCount\":100}]}",
                awaitUnity("Canvas.onTaskCallBack"));
    }

    @Test
    public void signInOnceADay() {
        login();
        UnityRequest.completeSignIn("Canvas");
        assertEquals("suss", awaitUnity("Canvas.onCompleteCallBack"));
        // A second sign-in on the same day is refused with "false".
        UnityRequest.completeSignIn("Canvas");
        assertEquals("false", awaitUnity("Canvas.onCompleteCallBack"));
    }

    @Test
    public void withdrawal() {
        login();
        UnityRequest.setCoinsChangeListener("Canvas");
        // A bare "Canvas" with no amount sends no reply, so the first onTXCallBack comes from the
        // "Canvas,1" call, which is refused because no code is known yet.
        UnityRequest.wxtx("Canvas");
        UnityRequest.wxtx("Canvas,1");
        assertEquals("false", awaitUnity("Canvas.onTXCallBack"));
        UnityRequest.getTxRecord("Canvas");
        // With no withdrawals made, the record reply is "{}".
        assertEquals("{}", awaitUnity("Canvas.onRecordCallBack"));
        UnityRequest.getTaskRewardB();
        awaitUnity("Canvas.onCoinCallBack");
        // The reward leads to a task refresh that stores withdrawal codes, and a withdrawal before
        // they arrive would be refused.
        await(() -> !TaskManager.getInstance().withdrawCodes.isEmpty());
        UnityRequest.wxtx("Canvas,1");
        assertEquals("suss", awaitUnity("Canvas.onTXCallBack"));
        // Withdrawing 1 takes back 100 coins and 1 number, which leaves 0 and 0.
        assertEquals("-100,-1,0,0", awaitUnity("Canvas.onCoinCallBack"));
        // Withdrawing 5 is refused.
        UnityRequest.wxtx("Canvas,5");
        assertEquals("false", awaitUnity("Canvas.onTXCallBack"));
        UnityRequest.getTxRecord("Canvas");
        // The new record lists the withdrawal of 1 through WeChat.
        assertTrue(awaitUnity("Canvas.onRecordCallBack").startsWith("{\"TxRecord\":[{\"Id\":1,\"Method\":\"微信\",\"Money\":1,"));
        // Three replies in all: one each from the calls with an amount, none from the bare call.
        assertEquals(3, ShadowLog.getLogsForTag("Unity").stream().filter(i -> i.msg.startsWith("Canvas.onTXCallBack")).count());
    }

    @Test
    public void withdrawalDialogWithdrawsATappedRow() {
        login();
        UnityRequest.getTaskRewardB();
        await(() -> !TaskManager.getInstance().withdrawCodes.isEmpty());
        UnityRequest.startTX();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists three task rows; tapping the first one withdraws it and shows the
        // success toast.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(0);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("提现成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playersList() throws Exception {
        login();
        UnityRequest.getPlayersList("Canvas");
        assertTrue(awaitUnity("Canvas.onPlayersCallBack").startsWith("{\"users\":[{\"name\":\"玩家"));
        // A 500 reply makes the list call answer "false".
        HttpClient.serverUrl = new Scripted(500, "").url();
        UnityRequest.getPlayersList("Canvas");
        assertEquals("false", awaitUnity("Canvas.onPlayersCallBack"));
    }

    @Test
    public void taskFetchOrdersRowsAndKeepsTheFirstCode() {
        TaskManager manager = TaskManager.getInstance();
        ArrayList<String> rows = new ArrayList<>();
        // Records the today flag, then each row as type:money:need/total:status.
        manager.taskCallBack = (today, tasks) -> {
            rows.add(String.valueOf(today));
            if (tasks != null) {
                for (TxTask t : tasks) {
                    rows.add(t.getTaskType() + ":" + t.getCurTaskMoney() + ":" + t.getNeedCount() + "/" + t.getTotalCount() + ":" + t.getTaskStatus());
                }
            }
        };
        // Seven rows go in and six come out: the status-2 row is dropped and the status-3 row
        // moves to the end. Progress shows in tenths rounded down, so 40 of 95 reads 4/9 and 20 of
        // 50 reads 2/5.
        new TaskFetchCallback(manager, true).onSuccess("{\"todayAlready\":true,\"number\":320,\"amountList\":["
                + "{\"amount\":3,\"status\":3},"
                + "{\"amount\":1,\"status\":1,\"code\":\"A\",\"needTotalNumbers\":95,\"needEarnTotalNumbers\":40},"
                + "{\"amount\":1,\"status\":1,\"code\":\"B\"},"
                + "{\"amount\":2,\"status\":1,\"code\":\"E\",\"needMaxSignInDays\":7,\"needSignInDays\":3},"
                + "{\"amount\":4,\"status\":1,\"code\":\"F\",\"needTotalNumbers\":50,\"needEarnTotalNumbers\":20},"
                + "{\"amount\":5,\"status\":0},"
                + "{\"amount\":7,\"status\":2,\"code\":\"C\"}]}");
        assertEquals("[true, 1:1:4/9:1, 2:1:0/100:1, 0:2:3/7:1, 1:4:2/5:1, 2:5:180/500:0, 2:3:0/0:3]", rows.toString());
        // Only the first code for each amount is kept, so A wins over B for amount 1, and C, on
        // the dropped row, is never stored.
        assertEquals(Map.of(1, "A", 2, "E", 4, "F"), manager.withdrawCodes);
        // requesting stays set after a fetch made with true.
        assertTrue(manager.requesting);
        rows.clear();
        new TaskFetchCallback(manager, false).onSuccess("{\"amountList\":[{\"amount\":2,\"status\":1,\"code\":\"D\"}]}");
        // The map is unchanged after this reply, so amount 2 keeps E and D is not stored.
        assertEquals(Map.of(1, "A", 2, "E", 4, "F"), manager.withdrawCodes);
        new TaskFetchCallback(manager, true).onSuccess("{}");
        // An empty reply reports today as false and passes no rows.
        assertEquals("[false]", rows.toString());
    }

    @Test
    public void withdrawNeedsEnabledStoreTokenAndCode() {
        // The withdrawal is refused three times: first while the store is disabled, with no login
        // started; then while enabled with no token, which starts a login that stores a token;
        // then with a token but no code.
        store().setEnabled(false);
        UnityRequest.wxtx("Canvas,1");
        assertEquals("false", awaitUnity("Canvas.onTXCallBack"));
        assertTrue(store().getToken().isEmpty());
        store().setEnabled(true);
        UnityRequest.wxtx("Canvas,1");
        assertEquals("false", awaitUnity("Canvas.onTXCallBack"));
        await(() -> !store().getToken().isEmpty());
        assertFalse(store().getToken().isEmpty());
        UnityRequest.wxtx("Canvas,1");
        assertEquals("false", awaitUnity("Canvas.onTXCallBack"));
    }

    @Test
    public void loginReplyWithoutTokenStillSucceeds() throws Exception {
        // A login reply without a token still succeeds with its name and number; the token stays
        // empty, and the number is stored as the coins, so getCoins reads "5".
        HttpClient.serverUrl = new Scripted(200, "{\"number\":5,\"name\":\"n\"}").url();
        String[] user = new String[1];
        TaskManager.getInstance().requestLogin("code", new ILoginCallBack() {
            @Override
            public void onSuccess(String imgUrl, String nickName, int number, int amount) {
                user[0] = nickName + number;
            }

            @Override
            public void onFail() {
            }
        });
        await(() -> user[0] != null);
        assertEquals("n5", user[0]);
        assertTrue(store().getToken().isEmpty());
        assertEquals("5", UnityRequest.getCoins());
    }

    @Test
    public void withdrawRecordsAreEmptyOnFailure() throws Exception {
        // A 500 status and a body that is not JSON both give the empty record "{}".
        HttpClient.serverUrl = new Scripted(500, "").url();
        UnityRequest.getTxRecord("Canvas");
        assertEquals("{}", awaitUnity("Canvas.onRecordCallBack"));
        HttpClient.serverUrl = new Scripted(200, "oops").url();
        UnityRequest.getTxRecord("Canvas");
        assertEquals("{}", awaitUnity("Canvas.onRecordCallBack"));
    }
}

/*
 * Client for the reward server, reached through getInstance. It logs in with a WeChat code, keeps
 * coin and number balances in UserStore, claims tasks, signs in, withdraws, and fetches history
 * and player lists. Each request goes through HttpClient with an HttpCallback, and results go to
 * callbacks passed in or to the listeners held in fields. withdrawCodes is filled by
 * TaskFetchCallback and read by withdraw, so a task list fetch through registerTaskCallBack or
 * refreshTaskStatus must succeed before a withdrawal can find its code. completedTasks is filled
 * by fetchTasks and read by isTaskPending, and claims, sign-ins and withdrawals each refetch the
 * task list afterwards.
 */
package com.velnelin.proguard;

import android.text.TextUtils;

import com.jili.ICoinsChangeListener;
import com.jili.ILoginCallBack;
import com.jili.IPlayerListCallBack;
import com.jili.ISignCallBack;
import com.jili.ITaskCallBack;
import com.jili.ITaskCompleteListener;
import com.jili.ITxRecordCallBack;
import com.jili.IWxLoginCallBack;
import com.jili.IWxtxCallBack;
import com.jili.TxRecord;
import com.jili.UserItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskManager {
    /**
     * Created on the first getInstance call; the second null check inside the lock stops two
     * threads from both creating one.
     */
    public static TaskManager instance = null;
    // withdrawal amount -> withdrawal code
    public Map<Integer, String> withdrawCodes = new HashMap<>();
    /**
     * Set by TaskFetchCallback through setRequesting from the latest task list.
     */
    public boolean requesting = false;
    /**
     * Set by registerTaskCallBack; TaskFetchCallback sends each refreshed task list here.
     */
    public ITaskCallBack taskCallBack;
    /**
     * Told of balance changes by claimTask and withdraw, with the deltas first and the new totals
     * last.
     */
    public ICoinsChangeListener coinsListener;
    public ITaskCompleteListener taskCompleteListener;
    /**
     * Task codes read from the newHand section by fetchTasks; isTaskPending treats any code listed
     * here as done.
     */
    public List<String> completedTasks = new ArrayList<>();

    public static TaskManager getInstance() {
        if (instance == null) {
            synchronized (TaskManager.class) {
                if (instance == null) {
                    instance = new TaskManager();
                }
            }
        }
        return instance;
    }

    /**
     * Login takes two steps: WxLoginHelper supplies a code, then requestLogin trades it for a
     * token. A WeChat error calls callBack.onFail, but a failed server request in requestLogin
     * only logs and never reaches callBack.
     */
    public void login(final ILoginCallBack callBack) {
        WxLoginHelper.instance.login(new IWxLoginCallBack() {
            @Override
            public void onError(String msg) {
                AppLog.logMessage("wxLogin error msg : ", msg);
                callBack.onFail();
            }

            @Override
            public void onSuccess(String code) {
                requestLogin(code, callBack);
            }
        });
    }

    public int getNumber() {
        // Returns 0 until a value is stored under key_number.
        return UserStore.getInstance(AppContext.context).getPreferences().getInt("key_number", 0);
    }

    public int getCoins() {
        int coins = UserStore.getInstance(AppContext.context).getPreferences().getInt("key_coins", 0);
        AppLog.logValue("getCoins : ", coins);
        return coins;
    }

    /**
     * Called after login once a token is stored.
     */
    public final void fetchTasks() {
        String path = "api/v1/task?";
        HttpClient.get(path, null, new HttpCallback() {
            @Override
            public void onFail(int errorCode) {
                AppLog.logValue("onFail : ", errorCode);
            }

            @Override
            public void onSuccess(String data) {
                // Cleared before parsing, so a failed parse or a missing newHand leaves it empty,
                // and isTaskPending then reports every task as pending.
                completedTasks.clear();
                try {
                    JSONObject root = new JSONObject(data);
                    JSONObject newHand = root.optJSONObject("newHand");
                    if (newHand == null) {
                        return;
                    }
                    // getJSONArray throws when tasks is absent; the catch keeps whatever codes
                    // were added before a failure.
                    JSONArray tasks = newHand.getJSONArray("tasks");
                    for (int i = 0; i < tasks.length(); i++) {
                        JSONObject taskItem = tasks.getJSONObject(i);
                        completedTasks.add(taskItem.optString("taskCode"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void refreshUserInfo() {
        String token = UserStore.getInstance(AppContext.context).getToken();
        // Without a stored token, no request is sent.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        String path = "/api/v1/users?";
        HttpClient.get(path, null, new HttpCallback() {
            @Override
            public void onFail(int errorCode) {
            }

            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject jb = new JSONObject(data);
                    // The server field number goes to setCoins and amount goes to setNumber.
                    // Values of 0 or less are skipped, so a zero from the server never overwrites
                    // a stored balance: {"number":0,"amount":3} keeps the stored coins and stores
                    // 3.
                    int number = jb.optInt("number", 0);
                    if (number > 0) {
                        UserStore.getInstance(AppContext.context).setCoins(number);
                    }
                    int amount = jb.optInt("amount", 0);
                    if (amount > 0) {
                        UserStore.getInstance(AppContext.context).setNumber(amount);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the value it stored, so callers can set and test in one expression.
     */
    public static boolean setRequesting(TaskManager manager, boolean requesting) {
        manager.requesting = requesting;
        return requesting;
    }

    public void claimDailyReward() {
        // Uses the same code getTaskCode gives for taskId 6, with duration 1 and no doubling.
        claimTask("D00003", 1, false);
    }

    /**
     * Claims taskCode for duration; doubled asks the server to double the gain.
     */
    public void claimTask(String taskCode, int duration, boolean doubled) {
        String path = "api/v1/task/daily?";
        JSONObject params = null;
        try {
            params = new JSONObject();
            params.put("taskCode", taskCode);
            params.put("duration", duration);
            params.put("doubled", doubled);
            HttpClient.post(path, null, params, new HttpCallback() {
                @Override
                public void onFail(int errorCode) {
                    AppLog.logValue("onFail : ", errorCode);
                }

                @Override
                public void onSuccess(String data) {
                    try {
                        // Requested before parsing so the task list refreshes even if data fails
                        // to parse, and requested again at the end after the listeners run.
                        refreshTaskStatus(true);
                        JSONObject jb = new JSONObject(data);
                        int number = jb.optInt("number");
                        int amount = jb.optInt("amount");
                        int totalNumber = jb.optInt("totalNumber");
                        int totalAmount = jb.optInt("totalAmount");
                        // Totals replace the stored balances only when positive, but the listener
                        // still gets all four values, zero or not.
                        if (totalNumber > 0) {
                            UserStore.getInstance(AppContext.context).setCoins(totalNumber);
                        }
                        if (totalAmount > 0) {
                            UserStore.getInstance(AppContext.context).setNumber(totalAmount);
                        }
                        if (coinsListener != null) {
                            coinsListener.onCoinsChange(number, amount, totalNumber, totalAmount);
                        }
                        if (taskCompleteListener != null) {
                            taskCompleteListener.onTaskCompleted();
                        }
                        refreshTaskStatus(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pending means not yet done: an unknown id (empty code) and an empty completedTasks both give
     * true. Example: taskId 7 maps to N00002, which gives false once fetchTasks has listed it.
     */
    public boolean isTaskPending(int taskId) {
        String taskCode = getTaskCode(taskId);
        if (TextUtils.isEmpty(taskCode)) {
            return true;
        }
        boolean active = true;
        if (completedTasks != null && completedTasks.size() > 0) {
            active = !completedTasks.contains(taskCode);
        }
        return active;
    }

    public void signIn(final ISignCallBack callBack) {
        String path = "api/v1/task/signIn?";
        JSONObject params = null;
        try {
            params = new JSONObject();
            // Sign-in always sends the fixed code S00001, and callBack must be non-null because
            // neither path checks it.
            params.put("taskCode", "S00001");
            HttpClient.post(path, null, params, new HttpCallback() {
                @Override
                public void onFail(int errorCode) {
                    callBack.onFail();
                }

                @Override
                public void onSuccess(String data) {
                    // The caller hears of success before the task list refetch is started.
                    callBack.onSuccess();
                    refreshTaskStatus(true);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void withdraw(int amount, final IWxtxCallBack callBack) {
        AppLog.logValue("tx : ", amount);
        // The checks run in order: UserStore must be enabled, a token must exist, and
        // withdrawCodes must hold a code for this amount. Each miss calls onFail and returns
        // without a request.
        if (!UserStore.getInstance(AppContext.context).isEnabled()) {
            if (callBack != null) {
                callBack.onFail();
            }
            return;
        }
        String token = UserStore.getInstance(AppContext.context).getToken();
        if (TextUtils.isEmpty(token)) {
            // With no token, a WeChat login is started with a LoginRetryTask for this manager and
            // callBack, and the caller is failed at once without waiting for it.
            WxLoginHelper.instance.login(new LoginRetryTask(this, callBack));
            if (callBack != null) {
                callBack.onFail();
            }
            return;
        }
        // amount must match a key from the last task list fetch, and only status 1 entries there
        // supply codes.
        String code = this.withdrawCodes.get(amount);
        if (TextUtils.isEmpty(code)) {
            if (callBack != null) {
                callBack.onFail();
            }
            return;
        }
        AppLog.logMessage("提现码 : ", code);
        String path = "api/v1/task/withdrawal?";
        JSONObject params = null;
        try {
            params = new JSONObject();
            params.put("code", code);
            HttpClient.post(path, null, params, new HttpCallback() {
                @Override
                public void onFail(int errorCode) {
                    AppLog.logValue("tx onFail : ", errorCode);
                    if (callBack != null) {
                        callBack.onFail();
                    }
                    refreshTaskStatus(true);
                }

                @Override
                public void onSuccess(String data) {
                    AppLog.logMessage("tx onSuccess : ", data);
                    if (callBack != null) {
                        callBack.onSuccess();
                    }
                    try {
                        // The success body is read as a plain integer count, and balances change
                        // locally only when coinsListener is set. With body 5, coins 1200 and
                        // number 20, coins become 700 and number 15, and the listener gets -500,
                        // -5, 700, 15. A non-integer body is logged after onSuccess has already
                        // been sent.
                        int txCount = Integer.parseInt(data);
                        if (coinsListener != null) {
                            int coins = getCoins() - txCount * 100;
                            UserStore.getInstance(AppContext.context).setCoins(coins);
                            int number = getNumber() - txCount;
                            UserStore.getInstance(AppContext.context).setNumber(number);
                            coinsListener.onCoinsChange(-txCount * 100, -txCount, coins, number);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Both outcomes refetch the task list, so withdrawCodes and the list given to
                    // taskCallBack follow the server.
                    refreshTaskStatus(true);
                }
            });
        } catch (JSONException e) {
            if (callBack != null) {
                callBack.onFail();
            }
            e.printStackTrace();
        }
    }

    public void registerTaskCallBack(ITaskCallBack callBack) {
        this.taskCallBack = callBack;
        String path = "api/v1/task/withdrawal?";
        // Fetches at once with refresh true, so the new callback gets a task list as soon as the
        // request returns.
        HttpClient.get(path, null, new TaskFetchCallback(this, true));
    }

    public final void refreshTaskStatus(boolean update) {
        String path = "api/v1/task/withdrawal?";
        // With update false, TaskFetchCallback ignores the reply and leaves withdrawCodes
        // unchanged; every shown caller passes true.
        HttpClient.get(path, null, new TaskFetchCallback(this, update));
    }

    public final void requestLogin(final String code, final ILoginCallBack callBack) {
        String path = "api/v1/users/login?";
        // Login sends form pairs with a null JSON body, unlike the other POSTs here, which send
        // JSON params.
        List<NameValuePair> params = new ArrayList<>();
        NameValuePair param = new NameValuePair("code", code);
        params.add(param);
        param = new NameValuePair("type", "WeChat");
        params.add(param);
        param = new NameValuePair("invt", "0");
        params.add(param);

        HttpClient.post(path, params, null, new HttpCallback() {
            @Override
            public void onFail(int errorCode) {
                AppLog.logValue("onFail : ", errorCode);
            }

            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject jb = new JSONObject(data);
                    String accessToken = jb.optString("accessToken");
                    // Tasks are fetched only after a non-empty token is stored.
                    if (!TextUtils.isEmpty(accessToken)) {
                        UserStore.getInstance(AppContext.context).putString("key_token", accessToken);
                        fetchTasks();
                    }
                    // As in refreshUserInfo, number feeds setCoins and amount feeds setNumber,
                    // each only when positive.
                    int number = jb.optInt("number", 0);
                    if (number > 0) {
                        UserStore.getInstance(AppContext.context).setCoins(number);
                    }
                    int amount = jb.optInt("amount", 0);
                    if (amount > 0) {
                        UserStore.getInstance(AppContext.context).setNumber(amount);
                    }
                    String nickName = jb.optString("name", "");
                    String imgUrl = jb.optString("avatar", "");
                    // Reached even when no token came back. The number and amount passed are the
                    // raw values, 0 when absent.
                    callBack.onSuccess(imgUrl, nickName, number, amount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void getWithdrawRecords(final ITxRecordCallBack callBack) {
        String path = "api/v1/task/withdrawal/record?";
        HttpClient.get(path, null, new HttpCallback() {
            @Override
            public void onFail(int errorCode) {
                AppLog.logValue("onFail : ", errorCode);
                // A failure hands a non-null callback an empty list rather than an error.
                if (callBack == null) {
                    return;
                }
                callBack.onCallBack(new ArrayList<TxRecord>());
            }

            @Override
            public void onSuccess(String data) {
                try {
                    JSONArray root = new JSONArray(data);
                    ArrayList<TxRecord> items = new ArrayList<>();
                    // Each record takes method, time, amount, id and status; missing string fields
                    // become empty strings and missing numbers become 0.
                    for (int i = 0; i < root.length(); i++) {
                        JSONObject item = root.optJSONObject(i);
                        String channel = item.optString("method");
                        String time = item.optString("time");
                        int amount = item.optInt("amount");
                        int id = item.optInt("id");
                        String status = item.optString("status");
                        TxRecord record = new TxRecord(channel, time, amount, id, status);
                        items.add(record);
                    }
                    if (callBack == null) {
                        return;
                    }
                    callBack.onCallBack(items);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callBack == null) {
                        return;
                    }
                    // A parse failure also gives an empty list, so the caller cannot tell it apart
                    // from having no records.
                    callBack.onCallBack(new ArrayList<TxRecord>());
                }
            }
        });
    }

    public void getRandomPlayers(final IPlayerListCallBack callBack) {
        String path = "api/v1/users/randomGet?";
        HttpClient.get(path, null, new HttpCallback() {
            @Override
            public void onFail(int errorCode) {
                AppLog.logValue("onFail : ", errorCode);
                // callBack is used without a null check on both paths.
                callBack.onFail();
            }

            @Override
            public void onSuccess(String data) {
                AppLog.logMessage("onSuccess data : ", data);
                try {
                    ArrayList<UserItem> items = new ArrayList<>();
                    JSONArray root = new JSONArray(data);
                    for (int i = 0; i < root.length(); i++) {
                        JSONObject item = root.optJSONObject(i);
                        String name = item.optString("name");
                        String img = item.optString("avatar");
                        UserItem user = new UserItem(name, img);
                        items.add(user);
                    }
                    // The list is delivered only if the array parsed; a JSONException sends onFail
                    // instead.
                    callBack.onSuccess(items);
                } catch (JSONException e) {
                    callBack.onFail();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Maps ids 0 to 8 to fixed server task codes. Any other id gives an empty string, which
     * isTaskPending treats as pending.
     */
    public final String getTaskCode(int taskId) {
        switch (taskId) {
            case 0: {
                return "D10001";
            }
            case 1: {
                return "D10002";
            }
            case 2: {
                return "D10003";
            }
            case 3: {
                return "D10004";
            }
            case 4: {
                return "D10005";
            }
            case 5: {
                return "D00002";
            }
            case 6: {
                return "D00003";
            }
            case 7: {
                return "N00002";
            }
            case 8: {
                return "N00001";
            }
            default: {
                return "";
            }
        }
    }
}

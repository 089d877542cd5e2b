/*
 * Turns the server's withdrawal task list into TxTask objects for TaskManager's taskCallBack, and
 * rebuilds the manager's withdrawCodes map and requesting flag along the way. When refresh is
 * false, a reply is ignored and a failure is only logged. Entries are sorted by status. The first
 * entry with status 0 or 1 goes to todayFinishTx, later ones with status 0 or 1 go to todayTodoTx,
 * and status 3 entries go to normalTx; other statuses are skipped. The lists are joined in that
 * order, so the callback receives that first task, then the remaining open tasks, then the status
 * 3 tasks.
 */
package com.velnelin.proguard;

import com.jili.ITaskCallBack;
import com.jili.TxTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskFetchCallback implements HttpCallback {
    public final TaskManager taskManager;
    /**
     * Gates both callbacks: only true sends results or failures to taskCallBack.
     */
    public final boolean refresh;

    public TaskFetchCallback(TaskManager taskManager, boolean refresh) {
        this.taskManager = taskManager;
        this.refresh = refresh;
    }

    @Override
    public void onFail(int errorCode) {
        AppLog.logValue("onFail : ", errorCode);
        if (this.refresh) {
            // With refresh set, a failure gives the callback false and a null list, the same as a
            // parse failure below.
            ITaskCallBack callBack = this.taskManager.taskCallBack;
            if (callBack != null) {
                callBack.onTaskCallBack(false, null);
            }
        }
    }

    @Override
    public void onSuccess(String data) {
        if (this.refresh) {
            try {
                JSONObject jb = new JSONObject(data);
                boolean todayAlready = jb.optBoolean("todayAlready");
                if (todayAlready) {
                    // May be overwritten at the end when the task list is not empty.
                    TaskManager.setRequesting(this.taskManager, false);
                }
                // Current gold balance from the server, used to work out what remains for type 2
                // tasks.
                int goldCount = jb.optInt("number");
                // A missing amountList yields null, so amountList.length() throws into the catch,
                // which reports false with a null list.
                JSONArray amountList = jb.optJSONArray("amountList");
                ArrayList<TxTask> normalTx = new ArrayList<>();
                ArrayList<TxTask> todayFinishTx = new ArrayList<>();
                ArrayList<TxTask> todayTodoTx = new ArrayList<>();
                // Cleared before the loop, so after a successful parse the map holds only codes
                // from this reply.
                this.taskManager.withdrawCodes.clear();
                int index = 0;
                while (index < amountList.length()) {
                    JSONObject item = amountList.optJSONObject(index);
                    int taskstatus = item.optInt("status");
                    int amount = item.optInt("amount");
                    // needSignInDays defaults to 999 when absent. needMaxSignInDays defaults to 0,
                    // which skips the sign-in task type.
                    int maxsignindays = item.optInt("needMaxSignInDays", 0);
                    int needsignindays = item.optInt("needSignInDays", 999);
                    int earntotalnumber = item.optInt("needEarnTotalNumbers");
                    int totalnumber = item.optInt("needTotalNumbers");
                    if (taskstatus == 1) {
                        // The first code seen for an amount wins, so a later status 1 entry with
                        // the same amount keeps the earlier code. Only status 1 entries add codes,
                        // so withdraw can use only amounts that had status 1 here.
                        if (!this.taskManager.withdrawCodes.containsKey(amount)) {
                            String code = item.optString("code", "");
                            this.taskManager.withdrawCodes.put(amount, code);
                        }
                        TxTask task;
                        // A non-empty todayFinishTx means the first open task is already taken, so
                        // this one goes to the to-do list.
                        if (todayFinishTx.size() > 0) {
                            // The task type is 0 for sign-in days, or 1 for count targets divided
                            // by ten with integer division (needEarnTotalNumbers 25 and
                            // needTotalNumbers 100 give 2 and 10), or otherwise 2 for gold.
                            if (maxsignindays > 0) {
                                task = new TxTask(0, amount, needsignindays, maxsignindays, taskstatus);
                            } else if (totalnumber > 0) {
                                task = new TxTask(1, amount, earntotalnumber / 10, totalnumber / 10, taskstatus);
                            } else {
                                // The type 2 target is amount times 100, with the shortfall from
                                // goldCount clamped at zero. With amount 5 and goldCount 320 the
                                // task is 180 of 500; with goldCount 600 it is 0 of 500.
                                int gold = amount * 100;
                                if (gold - goldCount > 0) {
                                    task = new TxTask(2, amount, gold - goldCount, gold, taskstatus);
                                } else {
                                    task = new TxTask(2, amount, 0, gold, taskstatus);
                                }
                            }
                            todayTodoTx.add(task);
                        } else {
                            if (maxsignindays > 0) {
                                task = new TxTask(0, amount, needsignindays, maxsignindays, taskstatus);
                            } else if (totalnumber > 0) {
                                task = new TxTask(1, amount, earntotalnumber / 10, totalnumber / 10, taskstatus);
                            } else {
                                // Here, unlike the status 0 branch, type 2 takes the raw earn and
                                // total counts instead of the gold figures.
                                task = new TxTask(2, amount, earntotalnumber, totalnumber, taskstatus);
                            }
                            todayFinishTx.add(task);
                        }
                    }
                    if (taskstatus == 0) {
                        TxTask task;
                        if (todayFinishTx.size() > 0) {
                            if (maxsignindays > 0) {
                                task = new TxTask(0, amount, needsignindays, maxsignindays, taskstatus);
                            } else if (totalnumber > 0) {
                                task = new TxTask(1, amount, earntotalnumber / 10, totalnumber / 10, taskstatus);
                            } else {
                                int gold = amount * 100;
                                if (gold - goldCount > 0) {
                                    task = new TxTask(2, amount, gold - goldCount, gold, taskstatus);
                                } else {
                                    task = new TxTask(2, amount, 0, gold, taskstatus);
                                }
                            }
                            todayTodoTx.add(task);
                        } else {
                            if (maxsignindays > 0) {
                                task = new TxTask(0, amount, needsignindays, maxsignindays, taskstatus);
                            } else if (totalnumber > 0) {
                                task = new TxTask(1, amount, earntotalnumber / 10, totalnumber / 10, taskstatus);
                            } else {
                                int gold = amount * 100;
                                if (gold - goldCount > 0) {
                                    task = new TxTask(2, amount, gold - goldCount, gold, taskstatus);
                                } else {
                                    task = new TxTask(2, amount, 0, gold, taskstatus);
                                }
                            }
                            todayFinishTx.add(task);
                        }
                    }
                    // Status 3 tasks are kept apart and always placed after every status 0 and 1
                    // task.
                    if (taskstatus == 3) {
                        TxTask task;
                        if (maxsignindays > 0) {
                            task = new TxTask(0, amount, needsignindays, maxsignindays, taskstatus);
                        } else if (totalnumber > 0) {
                            task = new TxTask(1, amount, earntotalnumber / 10, totalnumber / 10, taskstatus);
                        } else {
                            task = new TxTask(2, amount, earntotalnumber, totalnumber, taskstatus);
                        }
                        normalTx.add(task);
                    }
                    index = index + 1;
                }
                todayFinishTx.addAll(todayTodoTx);
                todayFinishTx.addAll(normalTx);
                if (todayFinishTx.size() > 0) {
                    // requesting becomes true only when the head task has type 1 and a status
                    // other than 3; an empty list leaves it as set above.
                    TaskManager.setRequesting(this.taskManager,
                            todayFinishTx.get(0).getTaskType() == 1 && todayFinishTx.get(0).getTaskStatus() != 3);
                }
                // taskCallBack is not checked for null here. If it is null, the exception is
                // caught below, where the null check skips the callback.
                this.taskManager.taskCallBack.onTaskCallBack(todayAlready, todayFinishTx);
            } catch (Exception e) {
                if (this.refresh && this.taskManager.taskCallBack != null) {
                    this.taskManager.taskCallBack.onTaskCallBack(false, null);
                }
                e.printStackTrace();
            }
        }
    }
}

/*
 * Chains a WeChat code request into a server login and, once that login succeeds, a task-status
 * refresh with the flag true. Failures along the way are only logged or dropped, so nothing here
 * reports back to the caller.
 */
package com.velnelin.proguard;

import com.jili.ILoginCallBack;
import com.jili.IWxLoginCallBack;
import com.jili.IWxtxCallBack;

/**
 * Started by a withdrawal that found no token: logs in with the WeChat code, then refreshes the
 * task status so that the next withdrawal finds its codes. The failed withdrawal has already
 * heard onFail.
 */
public class LoginRetryTask implements IWxLoginCallBack {
    private final TaskManager taskManager;

    public LoginRetryTask(TaskManager taskManager, IWxtxCallBack failedWithdrawal) {
        this.taskManager = taskManager;
    }

    @Override
    public void onError(String msg) {
        AppLog.logMessage("retry login error msg : ", msg);
    }

    @Override
    public void onSuccess(String code) {
        // The WeChat code goes straight to the login request, so one successful code can lead to
        // one refresh.
        taskManager.requestLogin(code, new ILoginCallBack() {
            @Override
            public void onSuccess(String imgUrl, String nickName, int number, int amount) {
                // This runs only after the login has succeeded.
                taskManager.refreshTaskStatus(true);
            }

            // A failed login is dropped silently, and nothing here retries it.
            @Override
            public void onFail() {
            }
        });
    }
}

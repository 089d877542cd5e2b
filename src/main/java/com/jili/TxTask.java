package com.jili;

/**
 * One row of the withdrawal task state: taskType 0 sign-in days, 1 earned totals, 2 gold.
 */
public class TxTask {
    private final int taskType;
    private final int curTaskMoney;
    private final int needCount;
    private final int totalCount;
    private final int taskStatus;

    public TxTask(int taskType, int curTaskMoney, int needCount, int totalCount, int taskStatus) {
        this.taskType = taskType;
        this.curTaskMoney = curTaskMoney;
        this.needCount = needCount;
        this.totalCount = totalCount;
        this.taskStatus = taskStatus;
    }

    public int getTaskType() {
        return taskType;
    }

    public int getCurTaskMoney() {
        return curTaskMoney;
    }

    public int getNeedCount() {
        return needCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getTaskStatus() {
        return taskStatus;
    }
}

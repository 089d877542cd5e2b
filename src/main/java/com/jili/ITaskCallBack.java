package com.jili;

import java.util.ArrayList;

public interface ITaskCallBack {
    void onTaskCallBack(boolean todayAlready, ArrayList<TxTask> tasks);
}

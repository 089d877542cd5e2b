package com.jili;

import java.util.ArrayList;

public interface ITxRecordCallBack {
    void onCallBack(ArrayList<TxRecord> records);
}

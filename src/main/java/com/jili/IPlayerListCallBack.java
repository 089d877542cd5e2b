package com.jili;

import java.util.ArrayList;

public interface IPlayerListCallBack {
    void onSuccess(ArrayList<UserItem> users);

    void onFail();
}

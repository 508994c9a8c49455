package com.alibaba.wukong.sync;

import java.util.List;

/**
 * Receives the sync items of one type, decoded as T. Creating a handler registers it with the
 * sync engine under its type.
 */
public abstract class SyncReceiveHandler<T> {

    final int mType;

    final Class<T> mClass;

    /**
     * A later handler of the same type replaces the earlier one in SyncService.
     */
    protected SyncReceiveHandler(int type, Class<T> clazz) {
        mType = type;
        mClass = clazz;
        SyncService.getInstance().register(this);
    }

    public abstract void onReceived(List<T> datas);
}

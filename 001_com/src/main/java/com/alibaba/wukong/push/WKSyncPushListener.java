package com.alibaba.wukong.push;

import java.util.List;

/**
 * Hears custom payloads from sync; registered with SyncPushDispatcher and called on the UI thread.
 */
public interface WKSyncPushListener {

    /**
     * Called on the UI thread, so long work here stalls the interface.
     */
    void onReceived(List<CustomSyncData> datas);
}

package com.alibaba.wukong.push;

import java.util.List;

/**
 * Hears pushed notices; registered with PushDispatcher and called on the UI thread.
 */
public interface WKPushListener {

    /**
     * Called on the UI thread, so long work here stalls the interface.
     */
    void onReceived(List<CustomData> datas);
}

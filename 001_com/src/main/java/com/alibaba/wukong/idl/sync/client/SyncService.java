package com.alibaba.wukong.idl.sync.client;

import com.alibaba.wukong.idl.sync.models.SyncInfoModel;
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;
import com.selrovel.idl.client.RequestHandler;
import com.selrovel.idl.service.SClient;

/**
 * ServiceFactory sends each method on /r/SyncService/<method>. The handler must stay the last
 * parameter, because its type argument is the reply type.
 */
public interface SyncService extends SClient {
    /**
     * The items after the given cursor, with the cursor they reach.
     */
    public void getDiff(SyncInfoModel request, RequestHandler<SyncPushPackageModel> handler);

    /**
     * The cursor that the server can sync the given one from.
     */
    public void getState(SyncInfoModel request, RequestHandler<SyncInfoModel> handler);

    /**
     * Tells the server that the client has applied everything up to the cursor.
     */
    public void ackDiff(SyncInfoModel request, RequestHandler<Void> handler);
}

/*
 * Handles pushes registered under the name sync. It drops null models, and drops pushes that
 * arrive while SyncService is diffing, then moves the real work onto WKManager's executor. There
 * the extra type picks a difference fetch, a state-then-diff fetch, or normal package processing.
 */
package com.alibaba.wukong.auth;

import android.util.Log;

import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.sync.models.SyncPushModel;
import com.alibaba.wukong.sync.SyncService;
import com.alibaba.wukong.utils.Utils;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

public class SyncPushHandler extends ReceiverMessageHandler<SyncPushModel> {

    public SyncPushHandler() {
        super("sync", SyncPushModel.class);
    }

    @Override
    public void onReceived(final SyncPushModel model, final AckCallback ack) {
        Log.v("SyncHandler", "Receive SyncPushModel");

        if (null == model) {
            Log.w("SyncHandler", "[Push] Sync model null");
            return;
        }

        final SyncService syncService = SyncService.getInstance();
        // This check runs on the receiving thread before scheduling; this return, like the null
        // case, does not call ack.
        if (syncService.isDiffing()) {
            Log.w("SyncHandler", "[Push] getDiff is running");
            return;
        }

        WKManager.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // A missing syncExtraType leaves type 0, which takes the default branch. For
                // example, type 2 notifies onTooLong2, calls getStateAndDiff and then acks
                // success.
                int type = 0;
                if (null != model.syncExtraType) {
                    type = Utils.intValue(model.syncExtraType.type);
                }
                Log.v("SyncHandler", "[Push] Sync Type " + type);

                switch (type) {
                    case 1: // tooLong1
                        SyncEventDispatcher.onTooLong();
                        syncService.getDifference();
                        break;

                    case 2: // tooLong2
                        SyncEventDispatcher.onTooLong2();
                        syncService.getStateAndDiff();
                        break;

                    default: // normal
                        // The ack is handed to processPackage and the method returns, so the
                        // ackSuccess below runs only for types 1 and 2.
                        syncService.processPackage(model.syncPushPackage, ack);
                        return;
                }

                AckUtils.ackSuccess(ack);
            }
        });
    }
}

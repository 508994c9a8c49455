/*
 * Turns each received PayloadModel into a CustomSyncData with the same type and content and passes
 * the list to SyncPushDispatcher; unlike NoticeReceiver it sends no acknowledgement.
 */
package com.alibaba.wukong.auth;

import android.util.Log;

import com.alibaba.wukong.idl.push.models.PayloadModel;
import com.alibaba.wukong.push.CustomSyncData;
import com.alibaba.wukong.sync.SyncReceiveHandler;

import java.util.ArrayList;
import java.util.List;

public class PayloadSyncReceiver extends SyncReceiveHandler<PayloadModel> {

    /**
     * Created by SyncPushDispatcher on its first addListener; the id and model class go to the
     * parent handler.
     */
    PayloadSyncReceiver() {
        super(3501, PayloadModel.class);
    }

    @Override
    public void onReceived(List<PayloadModel> datas) {
        Log.v("CustomSyncPushHandler", "receive CustomSyncModel");
        // An empty list is still converted and passed on, and SyncPushDispatcher then drops it.
        if (null == datas) {
            Log.w("CustomSyncPushHandler", "received CustomSyncModel is invalid");
            return;
        }

        ArrayList<CustomSyncData> dataList = new ArrayList<CustomSyncData>();
        for (PayloadModel model : datas) {
            CustomSyncData data = new CustomSyncData();
            data.type = model.type;
            data.content = model.content;
            dataList.add(data);
        }
        SyncPushDispatcher.dispatch(dataList);
    }
}

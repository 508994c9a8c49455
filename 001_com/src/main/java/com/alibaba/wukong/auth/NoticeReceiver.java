/*
 * Receives notice lists registered under "biz/n" with the parent handler, acknowledges them, turns
 * each NoticeModel into a CustomData with the same type and content, and hands the batch to
 * PushDispatcher.
 */
package com.alibaba.wukong.auth;

import android.util.Log;

import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.push.models.NoticeListModel;
import com.alibaba.wukong.idl.push.models.NoticeModel;
import com.alibaba.wukong.push.CustomData;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

import java.util.ArrayList;

public class NoticeReceiver extends ReceiverMessageHandler<NoticeListModel> {

    /**
     * Package-private; PushDispatcher creates one when its first listener is added.
     */
    NoticeReceiver() {
        super("biz/n", NoticeListModel.class);
    }

    public void handleNoticeList(NoticeListModel list, AckCallback ack) {
        Log.v("CustomPushHandler", "receive NoticeListModel");
        if (list == null || list.noticeModels == null) {
            Log.w("CustomPushHandler", "received model is invalid");
            return;
        }
        // The ack goes out before conversion; a list rejected above returns earlier and is never
        // acknowledged.
        AckUtils.ackSuccess(ack);

        ArrayList<CustomData> dataList = new ArrayList<CustomData>();
        for (NoticeModel model : list.noticeModels) {
            CustomData data = new CustomData();
            data.type = model.type;
            data.content = model.content;
            dataList.add(data);
        }
        PushDispatcher.dispatch(dataList);
    }

    @Override
    public void onReceived(NoticeListModel message, AckCallback ack) {
        handleNoticeList(message, ack);
    }
}

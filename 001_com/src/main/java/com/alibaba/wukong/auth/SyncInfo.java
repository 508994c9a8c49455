/*
 * A serializable sync cursor of pts, seq and timestamp that converts to and from SyncInfoModel,
 * the form sent through the sync RPCs.
 */
package com.alibaba.wukong.auth;

import com.alibaba.wukong.idl.sync.models.SyncInfoModel;
import com.alibaba.wukong.utils.Utils;

import java.io.Serializable;

public class SyncInfo implements Serializable {

    public long pts;
    public long seq;
    public long timestamp;

    public SyncInfoModel toModel() {
        SyncInfoModel model = new SyncInfoModel();
        model.pts = pts;
        model.seq = seq;
        model.timestamp = timestamp;
        return model;
    }

    /**
     * A null model gives null rather than an empty cursor; each model field is turned into a long
     * by Utils.longValue.
     */
    public static SyncInfo fromModel(SyncInfoModel model) {
        if (null == model) {
            return null;
        }

        SyncInfo info = new SyncInfo();
        info.pts = Utils.longValue(model.pts);
        info.seq = Utils.longValue(model.seq);
        info.timestamp = Utils.longValue(model.timestamp);
        return info;
    }
}

package com.alibaba.wukong.idl.sync.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;

/**
 * Sync items in order, the cursor reached after them, and whether the server holds more than it
 * sent.
 */
public final class SyncPushPackageModel implements Marshal {
    @FieldId(1)
    public SyncInfoModel syncInfo;

    @FieldId(2)
    public List<SyncDataModel> datas;

    @FieldId(3)
    public Boolean hasMore;

    public SyncPushPackageModel() {
    }


    /**
     * The list cast is unchecked. PackCast decodes each map element as the field's type argument,
     * SyncDataModel, and a nil element as null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void decode(int index, Object value) {
        switch (index) {
        case 1:
            syncInfo = (SyncInfoModel) value;
            break;
        case 2:
            datas = (List<SyncDataModel>) value;
            break;
        case 3:
            hasMore = (Boolean) value;
            break;
        default:
            break;
        }
    }
}

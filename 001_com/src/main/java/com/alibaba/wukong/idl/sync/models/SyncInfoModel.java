package com.alibaba.wukong.idl.sync.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * A sync cursor. The fields are Long objects and stay null when they are not sent.
 */
public final class SyncInfoModel implements Marshal {
    @FieldId(1)
    public Long pts;

    @FieldId(2)
    public Long seq;

    @FieldId(3)
    public Long timestamp;

    public SyncInfoModel() {
    }


    /**
     * PackCast narrows integers only for int, short and byte fields, so these values arrive as
     * Long and the casts hold.
     */
    @Override
    public void decode(int index, Object value) {
        switch (index) {
        case 1:
            pts = (Long) value;
            break;
        case 2:
            seq = (Long) value;
            break;
        case 3:
            timestamp = (Long) value;
            break;
        default:
            break;
        }
    }
}

package com.alibaba.wukong.idl.push.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * One pushed notice: field IDs 1 and 2 must match the cases in decode.
 */
public final class NoticeModel implements Marshal {
    @FieldId(1)
    public Integer type;

    @FieldId(2)
    public String content;

    public NoticeModel() {
    }


    @Override
    public void decode(int index, Object value) {
        switch (index) {
        case 1:
            // A value of another type than the field throws ClassCastException.
            type = (Integer) value;
            break;
        case 2:
            content = (String) value;
            break;
        // Unknown field IDs are ignored rather than failing.
        default:
            break;
        }
    }
}

package com.alibaba.wukong.idl.sync.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * One sync item: its type, and the packed model that the handler of that type decodes.
 */
public final class SyncDataModel implements Marshal {
    @FieldId(1)
    public Integer type;

    @FieldId(2)
    public byte[] data;

    public SyncDataModel() {
    }


    /**
     * A missing type stays null, and SyncService then finds no handler for the item and skips it.
     */
    @Override
    public void decode(int index, Object value) {
        switch (index) {
        case 1:
            type = (Integer) value;
            break;
        case 2:
            data = (byte[]) value;
            break;
        default:
            break;
        }
    }
}

package com.alibaba.wukong.idl.sync.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * The kind of a sync push: 0 or absent carries a package, 1 and 2 say the client is too far
 * behind.
 */
public final class SyncExtraTypeModel implements Marshal {
    /**
     * Null when the server omits it, which counts as the package-carrying kind, like 0.
     */
    @FieldId(1)
    public Integer type;

    public SyncExtraTypeModel() {
    }


    @Override
    public void decode(int index, Object value) {
        switch (index) {
        case 1:
            type = (Integer) value;
            break;
        default:
            break;
        }
    }
}

package com.alibaba.wukong.idl.sync.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * A push on the "sync" topic: its kind and, for the normal kind, the package to apply.
 */
public final class SyncPushModel implements Marshal {
    @FieldId(1)
    public SyncExtraTypeModel syncExtraType;

    /**
     * Null unless the push is of the normal kind, so readers check syncExtraType first.
     */
    @FieldId(2)
    public SyncPushPackageModel syncPushPackage;

    public SyncPushModel() {
    }


    @Override
    public void decode(int index, Object value) {
        switch (index) {
        case 1:
            syncExtraType = (SyncExtraTypeModel) value;
            break;
        case 2:
            syncPushPackage = (SyncPushPackageModel) value;
            break;
        default:
            break;
        }
    }
}

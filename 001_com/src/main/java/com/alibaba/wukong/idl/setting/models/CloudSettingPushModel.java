/*
 * The marshal layer fills this model by calling decode per field: index 1 sets the settings list
 * and any other index is ignored.
 */
package com.alibaba.wukong.idl.setting.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

import java.util.List;

/**
 * The cloud settings the server hands to the client.
 */
public final class CloudSettingPushModel implements Marshal {
    @FieldId(1)
    public List<CloudSettingModel> cloudSettings;

    public CloudSettingPushModel() {
    }


    @SuppressWarnings("unchecked")
    @Override
    public void decode(int index, Object value) {
        switch (index) {
        case 1:
            // An unchecked cast: elements are not checked to be CloudSettingModel, so a mismatch
            // fails only when an element is read.
            cloudSettings = (List<CloudSettingModel>) value;
            break;
        default:
            break;
        }
    }
}

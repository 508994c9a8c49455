package com.alibaba.wukong.idl.setting.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * One cloud setting: a value under a module and a key, and its version. version is a Long object
 * and stays null when it is not sent.
 */
public final class CloudSettingModel implements Marshal {
    @FieldId(1)
    public String moduleName;

    @FieldId(2)
    public String key;

    @FieldId(3)
    public String value;

    @FieldId(4)
    public Long version;

    public CloudSettingModel() {
    }


    @Override
    public void decode(int index, Object value) {
        switch (index) {
        case 1:
            moduleName = (String) value;
            break;
        case 2:
            key = (String) value;
            break;
        case 3:
            // this. is needed because the parameter value hides the field.
            this.value = (String) value;
            break;
        case 4:
            // Left null when the version is not sent; unboxing it without a check throws.
            version = (Long) value;
            break;
        default:
            break;
        }
    }
}

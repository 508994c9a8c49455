package com.alibaba.wukong.idl.setting.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * The body of the subscribe reply: the cloud settings, packed as a CloudSettingPushModel.
 */
public final class RegisterModel implements Marshal {
    @FieldId(1)
    public byte[] cloudSettingBytes;

    public RegisterModel() {
    }


    /**
     * Indexes other than 1 are ignored, so extra fields in the reply leave the model unchanged.
     */
    @Override
    public void decode(int index, Object value) {
        switch (index) {
        case 1:
            cloudSettingBytes = (byte[]) value;
            break;
        default:
            break;
        }
    }
}

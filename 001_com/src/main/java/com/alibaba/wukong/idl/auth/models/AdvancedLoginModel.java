/*
 * Holds the seven fields of an advanced login request, each tagged with a numeric FieldId. decode
 * fills a field by that same number, casting the value to the field's type.
 */
package com.alibaba.wukong.idl.auth.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class AdvancedLoginModel implements Marshal {
    @FieldId(1)
    public String domain;

    @FieldId(2)
    public String appKey;

    @FieldId(3)
    public Long openId;

    @FieldId(4)
    public String nonce;

    @FieldId(5)
    public Long timestamp;

    @FieldId(6)
    public String signature;

    @FieldId(7)
    public String deviceId;

    public AdvancedLoginModel() {
    }


    @Override
    public void decode(int index, Object value) {
        // Indexes outside 1 to 7 are ignored, and a null value clears the field. A value of the
        // wrong type for its index throws ClassCastException.
        switch (index) {
        case 1:
            domain = (String) value;
            break;
        case 2:
            appKey = (String) value;
            break;
        case 3:
            openId = (Long) value;
            break;
        case 4:
            nonce = (String) value;
            break;
        case 5:
            timestamp = (Long) value;
            break;
        case 6:
            signature = (String) value;
            break;
        case 7:
            deviceId = (String) value;
            break;
        default:
            break;
        }
    }
}

/*
 * Holds the eight fields of a login request, each tagged with a FieldId number. decode assigns an
 * incoming value to the field carrying the matching number.
 */
package com.alibaba.wukong.idl.auth.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class LoginModel implements Marshal {
    @FieldId(1)
    public String org;

    @FieldId(2)
    public String domain;

    @FieldId(3)
    public String appKey;

    @FieldId(4)
    public String appSecret;

    @FieldId(5)
    public Long openId;

    @FieldId(6)
    public String openSecret;

    @FieldId(7)
    public String deviceId;

    @FieldId(8)
    public Boolean withRegister;

    public LoginModel() {
    }


    @Override
    public void decode(int index, Object value) {
        // Unknown indexes fall through to default and change nothing. Index 5 needs a Long and
        // index 8 a Boolean, or the cast throws ClassCastException.
        switch (index) {
        case 1:
            org = (String) value;
            break;
        case 2:
            domain = (String) value;
            break;
        case 3:
            appKey = (String) value;
            break;
        case 4:
            appSecret = (String) value;
            break;
        case 5:
            openId = (Long) value;
            break;
        case 6:
            openSecret = (String) value;
            break;
        case 7:
            deviceId = (String) value;
            break;
        case 8:
            withRegister = (Boolean) value;
            break;
        default:
            break;
        }
    }
}

/*
 * Holds the seven string fields used by both SMS login calls, tagged with FieldId numbers 1 to 7.
 * decode writes each incoming value into the field of the matching number.
 */
package com.alibaba.wukong.idl.auth.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class SmsRequestModel implements Marshal {
    @FieldId(1)
    public String org;

    @FieldId(2)
    public String domain;

    @FieldId(3)
    public String appKey;

    @FieldId(4)
    public String appSecret;

    @FieldId(5)
    public String mobile;

    @FieldId(6)
    public String code;

    @FieldId(7)
    public String deviceId;

    public SmsRequestModel() {
    }


    @Override
    public void decode(int index, Object value) {
        // Indexes outside 1 to 7 are skipped. Every field is a String, so a value of any other
        // type throws ClassCastException.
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
            mobile = (String) value;
            break;
        case 6:
            code = (String) value;
            break;
        case 7:
            deviceId = (String) value;
            break;
        default:
            break;
        }
    }
}

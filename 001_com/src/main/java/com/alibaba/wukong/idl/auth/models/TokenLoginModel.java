/*
 * Carries the domain, app key, device id and secret token for loginWithToken. decode assigns them
 * by FieldId numbers 1 to 4.
 */
package com.alibaba.wukong.idl.auth.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class TokenLoginModel implements Marshal {
    @FieldId(1)
    public String domain;

    @FieldId(2)
    public String appKey;

    @FieldId(3)
    public String deviceId;

    @FieldId(4)
    public String secretToken;

    public TokenLoginModel() {
    }


    @Override
    public void decode(int index, Object value) {
        // Unknown indexes are ignored, and a non-String value throws ClassCastException.
        switch (index) {
        case 1:
            domain = (String) value;
            break;
        case 2:
            appKey = (String) value;
            break;
        case 3:
            deviceId = (String) value;
            break;
        case 4:
            secretToken = (String) value;
            break;
        default:
            break;
        }
    }
}

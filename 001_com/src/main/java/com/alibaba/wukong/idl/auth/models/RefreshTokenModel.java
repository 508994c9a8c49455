/*
 * Carries the refresh token, app key and device id for refreshToken. decode sets them by FieldId 1
 * to 3.
 */
package com.alibaba.wukong.idl.auth.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class RefreshTokenModel implements Marshal {
    @FieldId(1)
    public String refreshToken;

    @FieldId(2)
    public String appKey;

    @FieldId(3)
    public String deviceId;

    public RefreshTokenModel() {
    }


    @Override
    public void decode(int index, Object value) {
        // Other indexes are ignored; a null value clears the field.
        switch (index) {
        case 1:
            refreshToken = (String) value;
            break;
        case 2:
            appKey = (String) value;
            break;
        case 3:
            deviceId = (String) value;
            break;
        default:
            break;
        }
    }
}

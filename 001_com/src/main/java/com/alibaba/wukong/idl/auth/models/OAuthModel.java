/*
 * Holds the reply to the login calls: the two token strings, expertIn, cmd and openId. decode
 * fills them by FieldId number.
 */
package com.alibaba.wukong.idl.auth.models;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

public final class OAuthModel implements Marshal {
    @FieldId(1)
    public String accessToken;

    @FieldId(2)
    public String refreshToken;

    @FieldId(3)
    public Long expertIn;

    @FieldId(4)
    public String cmd;

    @FieldId(5)
    public Long openId;

    public OAuthModel() {
    }


    @Override
    public void decode(int index, Object value) {
        // Indexes other than 1 to 5 are ignored. Indexes 3 and 5 must carry Long values or the
        // cast fails.
        switch (index) {
        case 1:
            accessToken = (String) value;
            break;
        case 2:
            refreshToken = (String) value;
            break;
        case 3:
            expertIn = (Long) value;
            break;
        case 4:
            cmd = (String) value;
            break;
        case 5:
            openId = (Long) value;
            break;
        default:
            break;
        }
    }
}

package com.alibaba.wukong.auth;

/**
 * The provider's own copy of the user, which it clears on logout and failed logins.
 */
public class AuthInfoImpl extends AuthInfo {

    public void clear() {
        // An openId of 0 and null fields mean there is no user.
        openId = 0L;
        domain = null;
        nickname = null;
        mobile = null;
        status = null;
    }
}

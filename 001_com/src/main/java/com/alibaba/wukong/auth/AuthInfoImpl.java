package com.alibaba.wukong.auth;

/**
 * The provider's own user record, which it can wipe on logout.
 */
public class AuthInfoImpl extends AuthInfo {

    void clear() {
        openId = 0L;
        domain = null;
        nickname = null;
        mobile = null;
        status = null;
    }
}

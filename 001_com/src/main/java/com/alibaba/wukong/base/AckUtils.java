/*
 * Reports how a received push was handled back to its acknowledgement callback. A null callback is
 * ignored, and a success turns into a failure with "not login" while no user is logged in.
 */
package com.alibaba.wukong.base;

import com.alibaba.wukong.auth.AuthService;
import com.selrovel.idl.client.push.ReceiverMessageHandler;

public class AckUtils {

    public static void ackSuccess(ReceiverMessageHandler.AckCallback ack) {
        if (ack != null) {
            if (AuthService.getInstance().isLogin()) {
                ack.success();
            } else {
                ack.failed("not login");
            }
        }
    }

    /**
     * The message is passed on as given, with no login check.
     */
    public static void ackFailed(ReceiverMessageHandler.AckCallback ack, String errMsg) {
        if (ack != null) {
            ack.failed(errMsg);
        }
    }
}

/*
 * Builds the JSON request with openId, conversationId and xpnStatus, taken from the getters by
 * fastjson. It sets a per-user value, the same one Conversation reports as xpnStatus.
 */
package com.alibaba.wukong.im.model.conversation;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

/**
 * Turns push notifications of a conversation on or off for openId; xpnStatus holds a
 * ConversationXpnStatus value code.
 */
public class UpdateXpnStatusRequest extends ServiceRequest {

    private Long openId;

    public void setOpenId(Long openId) {
        this.openId = openId;
    }

    public Long getOpenId() {
        return openId;
    }

    private String conversationId;

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getConversationId() {
        return conversationId;
    }

    /**
     * Boxed, so an unset xpnStatus is left out of the JSON rather than sent as 0. Nothing here
     * checks the code against ConversationXpnStatus.
     */
    private Integer xpnStatus;

    public void setXpnStatus(Integer xpnStatus) {
        this.xpnStatus = xpnStatus;
    }

    public Integer getXpnStatus() {
        return xpnStatus;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}

/*
 * Builds a JSON request with only openId and conversationId, each taken from its getter by
 * fastjson. Nothing here checks that openId owns the conversation; that is left to the server.
 */
package com.alibaba.wukong.im.model.conversation;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

/**
 * Disbands a conversation; openId must be its owner. toString emits JSON.
 */
public class DisbindConversationRequest extends ServiceRequest {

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

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}

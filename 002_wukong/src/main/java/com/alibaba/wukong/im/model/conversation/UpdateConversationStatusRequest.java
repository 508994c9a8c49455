/*
 * Builds the JSON request with openId, conversationId and status, each from a getter. The change
 * is per user and matches the status that Conversation reports for the asking user.
 */
package com.alibaba.wukong.im.model.conversation;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

/**
 * Hides or shows a conversation for openId; status holds a ConversationStatus value code.
 */
public class UpdateConversationStatusRequest extends ServiceRequest {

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
     * status is a boxed Integer, so a null leaves the field out of the body instead of sending
     * zero. Nothing here checks the code against ConversationStatus.
     */
    private Integer status;

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}

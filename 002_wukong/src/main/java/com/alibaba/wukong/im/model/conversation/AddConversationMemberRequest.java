/*
 * Builds the JSON body for adding members to a conversation. toString hands the whole object to
 * fastjson, which writes one field per public getter, so openId, conversationId, openIds and
 * message all reach the wire, and any getter added later would too.
 */
package com.alibaba.wukong.im.model.conversation;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

import java.util.List;

/**
 * Adds openIds to a conversation on behalf of openId; message is sent as a separate field.
 */
public class AddConversationMemberRequest extends ServiceRequest {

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
     * Members to add. They are written as a JSON array in list order; nothing here checks for
     * duplicates or for openId itself.
     */
    private List<Long> openIds;

    public void setOpenIds(List<Long> openIds) {
        this.openIds = openIds;
    }

    public List<Long> getOpenIds() {
        return openIds;
    }

    private String message;

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}

/*
 * Builds the JSON request in which openId leaves conversationId. fastjson emits every getter, so
 * message goes in the body beside the ids, and a null message is left out under fastjson's
 * default. QuitConversationSilentRequest is the variant without a message getter.
 */
package com.alibaba.wukong.im.model.conversation;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

/**
 * openId leaves a conversation; message is sent as a separate field.
 */
public class QuitConversationRequest extends ServiceRequest {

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

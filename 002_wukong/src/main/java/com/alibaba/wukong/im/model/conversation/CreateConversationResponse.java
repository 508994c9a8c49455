/*
 * Response data of a creation; conversationId is the value later requests pass as their
 * conversationId.
 */
package com.alibaba.wukong.im.model.conversation;

/**
 * Id of the conversation just created.
 */
public class CreateConversationResponse {

    private String conversationId;

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getConversationId() {
        return conversationId;
    }
}

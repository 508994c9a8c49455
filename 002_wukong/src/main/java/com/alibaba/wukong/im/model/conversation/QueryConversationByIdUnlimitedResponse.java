/*
 * Same shape as QueryConversationByCidResponse: one nested Conversation that stays null when the
 * data text lacks that key.
 */
package com.alibaba.wukong.im.model.conversation;

/**
 * The conversation found by id.
 */
public class QueryConversationByIdUnlimitedResponse {

    private Conversation conversation;

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public Conversation getConversation() {
        return conversation;
    }
}

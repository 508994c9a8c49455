/*
 * Response data wrapper for a multi-id lookup. The list is null, not empty, when the data text has
 * no conversations key; match entries by their own conversationId.
 */
package com.alibaba.wukong.im.model.conversation;

import java.util.List;

/**
 * Conversations found for the requested ids.
 */
public class QueryConversationByCidsResponse {

    private List<Conversation> conversations;

    public void setConversations(List<Conversation> conversations) {
        this.conversations = conversations;
    }

    public List<Conversation> getConversations() {
        return conversations;
    }
}

/*
 * One page of a cursor-paged listing. The list stays null when the data text has no conversations
 * key, so check it before iterating.
 */
package com.alibaba.wukong.im.model.conversation;

import java.util.List;

/**
 * One page of conversations.
 */
public class QueryConversationsResponse {

    private List<Conversation> conversations;

    public void setConversations(List<Conversation> conversations) {
        this.conversations = conversations;
    }

    public List<Conversation> getConversations() {
        return conversations;
    }
}

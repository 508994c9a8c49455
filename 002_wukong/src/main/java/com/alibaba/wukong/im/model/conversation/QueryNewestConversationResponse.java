/*
 * Wraps a Conversation list with the same split naming as the group response: the setter uses
 * conversationList and the getter uses conversations.
 */
package com.alibaba.wukong.im.model.conversation;

import java.util.List;

public class QueryNewestConversationResponse {

    private List<Conversation> conversations;

    public void setConversationList(List<Conversation> conversations) {
        this.conversations = conversations;
    }

    public List<Conversation> getConversations() {
        return conversations;
    }
}

/*
 * Wraps a Conversation list. The setter's bean property is conversationList but the getter's is
 * conversations, so binders see two different names.
 */
package com.alibaba.wukong.im.model.conversation;

import java.util.List;

public class QueryGroupConversationResponse {

    private List<Conversation> conversations;

    public void setConversationList(List<Conversation> conversations) {
        this.conversations = conversations;
    }

    public List<Conversation> getConversations() {
        return conversations;
    }
}

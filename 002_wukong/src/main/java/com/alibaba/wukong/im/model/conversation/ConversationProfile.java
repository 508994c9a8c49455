/*
 * Holds only the shared attributes of a conversation, filled through its setters when response
 * data is parsed. It has none of Conversation's per-user fields (tag, status, xpnStatus, top,
 * unreadCount), so any per-user state must be read from Conversation instead.
 */
package com.alibaba.wukong.im.model.conversation;

import java.util.Map;

/**
 * Public profile of one conversation.
 */
public class ConversationProfile {

    private String conversationId;

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getConversationId() {
        return conversationId;
    }

    private Integer type;

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }

    private String title;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    private String icon;

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }

    private Long ownerId;

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    private Integer memberCount;

    public void setMemberCount(Integer memberCount) {
        this.memberCount = memberCount;
    }

    public Integer getMemberCount() {
        return memberCount;
    }

    /**
     * Same free string map as Conversation.extension. It stays null, not empty, when the data text
     * has no extension key.
     */
    private Map<String, String> extension;

    public void setExtension(Map<String, String> extension) {
        this.extension = extension;
    }

    public Map<String, String> getExtension() {
        return extension;
    }

    private Long createdAt;

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public Long getCreatedAt() {
        return createdAt;
    }
}

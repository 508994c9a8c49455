/*
 * Holds one conversation's data. Its public setters fill it when the caller parses ServiceResponse
 * data into a response type, so each property name must match its JSON key; a renamed setter
 * leaves that field null without any error. Shared properties such as title, icon and memberCount
 * sit beside per-user ones. The same object is nested in the single-id, multi-id and paged
 * responses.
 */
package com.alibaba.wukong.im.model.conversation;

import java.util.Map;

/**
 * One conversation as the server returns it; tag, status, xpnStatus, top and unreadCount are the
 * asking user's own settings. Every field is boxed and null when the server leaves it out.
 */
public class Conversation {

    private String conversationId;

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getConversationId() {
        return conversationId;
    }

    /**
     * type is a numeric code kept exactly as received; nothing here checks its range.
     */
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

    /**
     * ownerId is an openId, the same kind of id that UpdateConversationOwnerRequest moves from
     * openId to ownerId.
     */
    private Long ownerId;

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    /**
     * memberCount and memberLimit are separate boxed values, and either may be null. Unboxing them
     * for a comparison such as memberCount < memberLimit throws NullPointerException when the
     * server omits one.
     */
    private Integer memberCount;

    public void setMemberCount(Integer memberCount) {
        this.memberCount = memberCount;
    }

    public Integer getMemberCount() {
        return memberCount;
    }

    private Integer memberLimit;

    public void setMemberLimit(Integer memberLimit) {
        this.memberLimit = memberLimit;
    }

    public Integer getMemberLimit() {
        return memberLimit;
    }

    private Integer superGroup;

    public void setSuperGroup(Integer superGroup) {
        this.superGroup = superGroup;
    }

    public Integer getSuperGroup() {
        return superGroup;
    }

    private Integer authority;

    public void setAuthority(Integer authority) {
        this.authority = authority;
    }

    public Integer getAuthority() {
        return authority;
    }

    private Integer big;

    public void setBig(Integer big) {
        this.big = big;
    }

    public Integer getBig() {
        return big;
    }

    private Integer parent;

    public void setParent(Integer parent) {
        this.parent = parent;
    }

    public Integer getParent() {
        return parent;
    }

    /**
     * A free string-to-string map. UpdateConversationExtensionRequest replaces it as a whole, so
     * to change one key, modify a copy of this map and send all of it back.
     */
    private Map<String, String> extension;

    public void setExtension(Map<String, String> extension) {
        this.extension = extension;
    }

    public Map<String, String> getExtension() {
        return extension;
    }

    private Integer tag;

    public void setTag(Integer tag) {
        this.tag = tag;
    }

    public Integer getTag() {
        return tag;
    }

    /**
     * status and xpnStatus hold the codes that UpdateConversationStatusRequest and
     * UpdateXpnStatusRequest send, as they apply to the asking user.
     */
    private Integer status;

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getStatus() {
        return status;
    }

    private Integer xpnStatus;

    public void setXpnStatus(Integer xpnStatus) {
        this.xpnStatus = xpnStatus;
    }

    public Integer getXpnStatus() {
        return xpnStatus;
    }

    /**
     * top is a Long, not an Integer like the flags around it; keep that type when mapping it.
     */
    private Long top;

    public void setTop(Long top) {
        this.top = top;
    }

    public Long getTop() {
        return top;
    }

    private Integer unreadCount;

    public void setUnreadCount(Integer unreadCount) {
        this.unreadCount = unreadCount;
    }

    public Integer getUnreadCount() {
        return unreadCount;
    }

    /**
     * createdAt and lastModify are Long values kept as sent; nothing here converts or checks them.
     */
    private Long createdAt;

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    private Long lastModify;

    public void setLastModify(Long lastModify) {
        this.lastModify = lastModify;
    }

    public Long getLastModify() {
        return lastModify;
    }
}

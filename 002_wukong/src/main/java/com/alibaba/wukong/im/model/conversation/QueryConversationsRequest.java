package com.alibaba.wukong.im.model.conversation;

import com.alibaba.wukong.core.base.ServiceRequest;

/**
 * Cursor-paged conversation list for openId; count is the page size.
 */
public class QueryConversationsRequest extends ServiceRequest {

    private Long openId;

    public void setOpenId(Long openId) {
        this.openId = openId;
    }

    public Long getOpenId() {
        return openId;
    }

    private Long cursor;

    public void setCursor(Long cursor) {
        this.cursor = cursor;
    }

    public Long getCursor() {
        return cursor;
    }

    /**
     * Sizes one page; nothing here bounds it.
     */
    private Integer count;

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getCount() {
        return count;
    }

    /**
     * Query-string form; values are not URL-encoded and nulls print as "null".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // For openId 7, cursor 0 and count 20, this yields openId=7&cursor=0&count=20.
        sb.append("openId=").append(openId).append("&cursor=").append(cursor).append("&count=").append(count);
        return sb.toString();
    }
}

/*
 * Member-page request built from count, offset, conversationId and openId. toString joins all four
 * into key=value text in that order.
 */
package com.alibaba.wukong.im.model.conversation;

import com.alibaba.wukong.core.base.ServiceRequest;

public class QueryConversationMembersRequest extends ServiceRequest {

    private Integer count; //作为分页参数，一页成员的个数

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getCount() {
        return count;
    }

    private String conversationId;

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getConversationId() {
        return conversationId;
    }

    private Integer offset; //作为分页参数，开始要拉取的成员index

    /**
     * No range check is made here, so a negative or null offset passes through to toString
     * unchanged.
     */
    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getOffset() {
        return offset;
    }

    private Long openId;

    public void setOpenId(Long openId) {
        this.openId = openId;
    }

    public Long getOpenId() {
        return openId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // For example, count=50, conversationId c1, offset=100 and openId=8 give
        // count=50&conversationId=c1&offset=100&openId=8. Any unset field appears as null.
        sb.append("count=").append(count).append("&conversationId=").append(conversationId).append("&offset=").append(offset).append("&openId=").append(openId);
        return sb.toString();
    }
}

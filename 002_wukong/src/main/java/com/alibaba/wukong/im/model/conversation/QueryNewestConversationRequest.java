/*
 * Request bean with an openId and a count but no cursor. toString emits openId=..&count=.. text.
 */
package com.alibaba.wukong.im.model.conversation;

import com.alibaba.wukong.core.base.ServiceRequest;

public class QueryNewestConversationRequest extends ServiceRequest {

    private Long openId;

    public void setOpenId(Long openId) {
        this.openId = openId;
    }

    public Long getOpenId() {
        return openId;
    }

    private Integer count;

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getCount() {
        return count;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // For example, openId=9 and count=20 give openId=9&count=20. An unset count prints as
        // count=null.
        sb.append("openId=").append(openId).append("&count=").append(count);
        return sb.toString();
    }
}

/*
 * Paged query bean that holds openId, cursor and count. Its toString joins them with ampersands
 * into key=value text in that fixed order.
 */
package com.alibaba.wukong.im.model.blacklist;

import com.alibaba.wukong.core.base.ServiceRequest;

public class PageGetRequest extends ServiceRequest {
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
        // A null field prints as the text null. For example, openId=5, cursor=null and count=20
        // give openId=5&cursor=null&count=20.
        sb.append("openId=").append(openId).append("&cursor=").append(cursor).append("&count=")
                .append(count);
        return sb.toString();
    }
}

/*
 * Request bean that names an openId and a second id, statusOpenId. toString renders them as
 * openId=..&statusOpenId=.. text.
 */
package com.alibaba.wukong.im.model.blacklist;

import com.alibaba.wukong.core.base.ServiceRequest;

public class StatusGetRequest extends ServiceRequest {

    private Long openId;

    public void setOpenId(Long openId) {
        this.openId = openId;
    }

    public Long getOpenId() {
        return openId;
    }

    private Long statusOpenId;

    public void setStatusOpenId(Long statusOpenId) {
        this.statusOpenId = statusOpenId;
    }

    public Long getStatusOpenId() {
        return statusOpenId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Unlike the JSON-based requests, a null id appears literally. For example, openId=7 with
        // statusOpenId unset gives openId=7&statusOpenId=null.
        sb.append("openId=").append(openId).append("&statusOpenId=").append(statusOpenId);
        return sb.toString();
    }
}

/*
 * Request bean that pairs one openId with a list of openIds, rendered as JSON by toString.
 */
package com.alibaba.wukong.im.model.blacklist;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

import java.util.List;

public class CheckMeInBlacklistRequest extends ServiceRequest {

    private Long openId;

    public void setOpenId(Long openId) {
        this.openId = openId;
    }

    public Long getOpenId() {
        return openId;
    }

    /**
     * The setter stores the caller's list by reference, so later changes to that list show up in
     * this request and in its JSON.
     */
    private List<Long> openIds;

    public void setOpenIds(List<Long> openIds) {
        this.openIds = openIds;
    }

    public List<Long> getOpenIds() {
        return openIds;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}

/*
 * Request bean that carries two user ids, openId and blackOpenId. Its toString renders the whole
 * bean as JSON through fastjson, not as a query string.
 */
package com.alibaba.wukong.im.model.blacklist;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

public class AddToBlacklistRequest extends ServiceRequest {

    private Long openId;

    public void setOpenId(Long openId) {
        this.openId = openId;
    }

    public Long getOpenId() {
        return openId;
    }

    private Long blackOpenId;

    public void setBlackOpenId(Long blackOpenId) {
        this.blackOpenId = blackOpenId;
    }

    public Long getBlackOpenId() {
        return blackOpenId;
    }

    @Override
    public String toString() {
        // fastjson builds the text from the bean's getters. With its default settings a field left
        // null is left out of the output rather than written as null.
        return JSON.toJSONString(this);
    }
}

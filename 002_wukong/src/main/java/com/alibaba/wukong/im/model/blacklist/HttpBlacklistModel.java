package com.alibaba.wukong.im.model.blacklist;

/**
 * One blacklist entry as returned over HTTP: openId is the other user, status 1 means in the
 * blacklist and 0 not, lastModify is when it last changed.
 */
public class HttpBlacklistModel {

    /**
     * Long rather than long, so a missing openId deserializes to null.
     */
    private Long openId;

    public void setOpenId(Long openId) {
        this.openId = openId;
    }

    public Long getOpenId() {
        return openId;
    }

    /**
     * Boxed: null means the server sent no status, which is neither 1 nor 0.
     */
    private Integer status;

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getStatus() {
        return status;
    }

    private Long lastModify;

    public void setLastModify(Long lastModify) {
        this.lastModify = lastModify;
    }

    public Long getLastModify() {
        return lastModify;
    }
}

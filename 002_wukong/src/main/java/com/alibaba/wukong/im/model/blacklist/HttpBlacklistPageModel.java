/*
 * Holds a list of HttpBlacklistModel entries together with two boxed Long values, nextCursor and
 * previousCursor.
 */
package com.alibaba.wukong.im.model.blacklist;

import java.util.List;

public class HttpBlacklistPageModel {

    /**
     * The fields are public and also have accessors, so a direct field write and a setter call
     * change the same state.
     */
    public List<HttpBlacklistModel> models;

    public void setModels(List<HttpBlacklistModel> models) {
        this.models = models;
    }

    public List<HttpBlacklistModel> getModels() {
        return models;
    }

    /**
     * Boxed Long, so null is possible and is distinct from any numeric cursor value.
     */
    public Long nextCursor;

    public void setNextCursor(Long nextCursor) {
        this.nextCursor = nextCursor;
    }

    public Long getNextCursor() {
        return nextCursor;
    }

    public Long previousCursor;

    public void setPreviousCursor(Long previousCursor) {
        this.previousCursor = previousCursor;
    }

    public Long getPreviousCursor() {
        return previousCursor;
    }
}

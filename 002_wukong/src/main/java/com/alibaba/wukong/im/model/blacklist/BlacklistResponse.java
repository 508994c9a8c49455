/*
 * Holder that wraps one HttpBlacklistModel under the bean property blacklistModel, with no logic
 * beyond get and set.
 */
package com.alibaba.wukong.im.model.blacklist;

public class BlacklistResponse {

    private HttpBlacklistModel blacklistModel;

    public void setBlacklistModel(HttpBlacklistModel blacklistModel) {
        this.blacklistModel = blacklistModel;
    }

    public HttpBlacklistModel getBlacklistModel(){
        return blacklistModel;
    }
}

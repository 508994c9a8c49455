/*
 * Holder for one HttpBlacklistPageModel. Its accessors define the bean property name
 * httpBlcklistPageModel, spelled exactly as the field.
 */
package com.alibaba.wukong.im.model.blacklist;

public class BlacklistPageModelResponse {

    private HttpBlacklistPageModel httpBlcklistPageModel;

    public void setHttpBlcklistPageModel(HttpBlacklistPageModel httpBlcklistPageModel) {
        this.httpBlcklistPageModel = httpBlcklistPageModel;
    }

    public HttpBlacklistPageModel getHttpBlcklistPageModel() {
        return httpBlcklistPageModel;
    }
}

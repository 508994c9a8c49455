package com.selrovel.protocol.upload;

import java.util.Map;

public interface OnFileUploadListener {

    public void onSuccess(Map<String, String> successUrls);

    public void onFailed(UploaderExtra uploaderExtra, ErrorMsg.EStatus errorStatus);

    /**
     * 上传过程中回调,此方法不影响上传过程
     *
     * @param uploaderExtra 自定义额外数据
     * @param fileLen       文件大小
     * @param bytes         已成功上传大小
     */
    public void onUploadProcess(UploaderExtra uploaderExtra, int fileLen, int bytes);
}

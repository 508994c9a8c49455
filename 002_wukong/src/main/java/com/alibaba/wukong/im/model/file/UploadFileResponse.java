package com.alibaba.wukong.im.model.file;

/**
 * mediaId names the uploaded file in image, audio and file message contents.
 */
public class UploadFileResponse {

    private String mediaId;

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getMediaId() {
        return mediaId;
    }

    /**
     * A null data leaves mediaId as it was instead of clearing it.
     */
    public void copyData(UploadFileResponse data) {
        if (null != data) {
            mediaId = data.getMediaId();
        }
    }
}

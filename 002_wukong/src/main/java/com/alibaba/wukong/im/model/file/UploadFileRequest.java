package com.alibaba.wukong.im.model.file;

import com.alibaba.wukong.core.base.ServiceRequest;

/**
 * Uploads one local file. Its toString is the file path, and only the file's bytes are sent.
 */
public class UploadFileRequest extends ServiceRequest {

    private String filePath;

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public String toString() {
        // Returns the path itself, or null when unset; nothing here checks that the file exists.
        return filePath;
    }
}

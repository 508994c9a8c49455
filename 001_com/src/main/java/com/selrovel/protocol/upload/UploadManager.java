package com.selrovel.protocol.upload;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the items of version 2 uploads (Config.uploaderVersion other than 1).
 */
public class UploadManager {

    private static final UploadManager INSTANCE = new UploadManager();

    private final List<UpFileItem> items = new CopyOnWriteArrayList<UpFileItem>();

    public static UploadManager getInstance() {
        return INSTANCE;
    }

    public void addUpFileItem(UpFileItem item) {
        items.add(item);
    }

    public void commitUploadStream(UpFileItem item) {
        item.streamCommitted = true;
    }
}

package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.impl.cache.CacheImpl;

/**
 * The request cache on disk: the doraemon cache in a directory of its own, set by setCacheDir
 * under the app's cache directory, and opened on first use.
 */
public class DiskBasedCache extends CacheImpl implements Cache {

    public DiskBasedCache() {
        // Doraemon.init must run first, or the context passed up is null.
        super(Doraemon.getContext());
    }
}

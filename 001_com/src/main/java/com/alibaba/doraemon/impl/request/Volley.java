/*
 * Builds, once per process, the parts of the request stack and hands them out through accessors: a
 * BasicNetwork over HurlStack, a DiskBasedCache, an ExecutorDelivery, a RequestQueue and a
 * DiskLruCache for files. The constructor sizes the file cache from the external storage card when
 * the app has an external cache directory. Otherwise it uses a fixed 30 MB cache in internal
 * storage. setUrlRewriter forwards to the network.
 */
package com.alibaba.doraemon.impl.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.alibaba.doraemon.impl.cache.DiskLruCache;
import com.alibaba.doraemon.request.UrlRewriter;

import java.io.File;
import java.io.IOException;

@SuppressLint("NewApi")
public class Volley {

    /**
     * Lower bound for the external file cache: 20 MB.
     */
    private final int MIN_SDCARD_CAPACITY = 20 * 1024 * 1024;

    private static int DEFAULT_POOL_SIZE = 1024 * 100;

    private final Network mNetwork;

    private final DiskBasedCache mCache;

    private final ResponseDelivery mDelivery;

    private final RequestQueue mRequestQueue;

    /**
     * Stays null when neither cache directory exists or when opening the cache throws IOException.
     */
    private DiskLruCache mDiskLurCache;

    protected Volley(Context context) {

        HttpStack stack;
        String userAgent = "selrovel/0";
        // From API 9 on, HurlStack is used, and restricted headers are allowed so they can be set
        // on the connection. Older levels use it too: AndroidHttpClient is gone from the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
            stack = new HurlStack();
        } else {
            stack = new HurlStack();
        }
        // Below Froyo, HTTP keep-alive is switched off for the whole process.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }

        mNetwork = new BasicNetwork(stack, context);
        mCache = new DiskBasedCache();
        mCache.setCacheDir("cache/request");
        mDelivery = new ExecutorDelivery();
        mRequestQueue = new RequestQueue();

        try {
            File cacheDir = context.getExternalCacheDir();
            if (null != cacheDir) {
                // Capacity is measured on the external storage root, not on the cache directory
                // itself.
                String cardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                StatFs sfs = new StatFs(cardPath);
                long capacity = 0;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    capacity = sfs.getBlockSizeLong() * sfs.getBlockCountLong();
                } else {
                    // The first factor is cast to long before multiplying so a large card does not
                    // overflow int.
                    capacity = (long) sfs.getBlockSize() * sfs.getBlockCount();
                }

                // 外部存储总容量的1/204，不少于MIN_SDCARD_CAPACITY
                capacity = capacity / 204;
                // For example, a 16 GiB card gives 17179869184 / 204, about 84 MB. A 2 GiB card
                // gives about 10.5 MB and is raised to 20 MB.
                if (capacity < MIN_SDCARD_CAPACITY) {
                    capacity = MIN_SDCARD_CAPACITY;
                }

                File f = new File(cacheDir.getAbsoluteFile() + "/request/file");
                f.mkdirs();
                // Opened with app version 1, one value per entry, and capacity as the byte limit.
                mDiskLurCache = DiskLruCache.open(f, 1, 1, capacity);

            } else {
                // With no external cache directory, the internal cache directory is used with a
                // fixed 30 MB limit.
                cacheDir = context.getCacheDir();
                if (null != cacheDir) {
                    File f = new File(cacheDir.getAbsoluteFile() + "/request/file");
                    f.mkdirs();
                    mDiskLurCache = DiskLruCache.open(f, 1, 1, 30 * 1024 * 1024);
                }
            }
        } catch (IOException e) {
            // On failure the file cache stays null, while the network, cache, delivery and queue
            // are already built.
            e.printStackTrace();
        }
    }

    private static Volley mInstance = null;

    /**
     * Creates the instance on the first call; later calls ignore their Context and return the same
     * object.
     */
    public static synchronized Volley instance(Context context) {
        if (null == mInstance) {
            synchronized (Volley.class) {
                if (null == mInstance) {
                    mInstance = new Volley(context);
                }
            }
        }
        return mInstance;
    }

    public Network network() {
        return mNetwork;
    }

    public Cache cache() {
        return mCache;
    }

    public ResponseDelivery delivery() {
        return mDelivery;
    }

    public RequestQueue queue() {
        return mRequestQueue;
    }

    public DiskLruCache diskLurCache() {
        return mDiskLurCache;
    }

    public void setUrlRewriter(UrlRewriter rewriter) {
        // Has an effect only for a BasicNetwork, which is what the constructor creates.
        if (mNetwork instanceof BasicNetwork) {
            ((BasicNetwork) mNetwork).setUrlRewriter(rewriter);
        }
    }

}

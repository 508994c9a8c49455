/*
 * Runs one InputStreamRequest on the calling thread and always ends with the statistics hooks. The
 * client's flags choose one of three paths: cache only, huge download, or a plain fetch. The first
 * two produce a VolleyResponse whose body is a RequestInputStream. Plain fetches are held in
 * memory and may be written to the cache. Huge downloads are written into the DiskLruCache store
 * and read back from it. Errors and results go through ResponseDelivery, and neither is posted
 * once the client is cancelled.
 */
package com.alibaba.doraemon.impl.request;

import android.os.SystemClock;

import com.alibaba.doraemon.cache.CacheEntity;
import com.alibaba.doraemon.impl.cache.DiskLruCache;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.RequestInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;

/**
 * Runs one request on the calling thread: from the cache alone when it reads only from there, else
 * over the network, keeping a cacheable response in the cache. A huge download goes to Volley's
 * file store, and one that broke off resumes there with a byte range. Progress, the result and the
 * statistics go out as it runs; a cancelled request gets nothing.
 */
public class NetworkDispatcher {

    /**
     * Chunk size for every copy, and so how often progress is posted.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    private final InputStreamRequest mRequest;

    /**
     * Its flags choose the path, and its cancel state gates every notification.
     */
    private final RequestClient mClient;

    private final Network mNetwork;

    /**
     * The shared request cache, used when the request brings no CacheClient of its own.
     */
    private final Cache mCache;

    private final ResponseDelivery mDelivery;

    public NetworkDispatcher(InputStreamRequest request, RequestClient client, Network network, Cache cache,
            ResponseDelivery delivery) {
        mRequest = request;
        mClient = client;
        mNetwork = network;
        mCache = cache;
        mDelivery = delivery;
    }

    public void run() {
        // A request cancelled before it starts produces no notifications at all, not even start
        // and end.
        if (mClient.isCanceled()) {
            return;
        }
        String url = mRequest.getUrl();
        String tag = mRequest.getTag();
        long startTime = SystemClock.elapsedRealtime();
        // Start is paired with the end in finally, so the end is sent even when a runtime
        // exception escapes.
        RequestClient.notifyRequestStart(url, tag);
        try {
            VolleyResponse<RequestInputStream> response;
            // Cache-only takes precedence over huge download when both flags are set.
            if (mClient.isReadCacheOnly()) {
                response = readCache(url, tag);
            } else if (mClient.isHugeDownload()) {
                response = download();
            } else {
                response = fetch();
            }
            // A request cancelled during the run gets neither a result nor success statistics,
            // though the end is still sent.
            if (!mClient.isCanceled()) {
                RequestClient.notifyResultSuccess(response.length, SystemClock.elapsedRealtime() - startTime, url, tag);
                mDelivery.postResponse(mRequest, response);
            }
        } catch (VolleyError error) {
            if (!mClient.isCanceled()) {
                // Status 0 means the error carries no response, for example a timeout or a broken
                // connection.
                RequestClient.notifyResultFailed(error.networkResponse == null ? 0 : error.networkResponse.statusCode,
                        SystemClock.elapsedRealtime() - startTime, url, tag, error.getMessage());
                mDelivery.postError(mRequest, error);
            }
        } finally {
            RequestClient.notifyRequestEnd(url, tag);
        }
    }

    private CacheClient cache() {
        // The request's own CacheClient wins over the shared one.
        return mRequest.getCacheClient() != null ? mRequest.getCacheClient() : mCache;
    }

    private VolleyResponse<RequestInputStream> readCache(String url, String tag) throws VolleyError {
        // The key is the one set on the request, or else the URL.
        CacheEntity entry = cache().read(mRequest.getCacheKey());
        if (entry == null) {
            RequestClient.notifyHitCacheFailed(url, tag);
            throw new VolleyError("no cached response for " + url);
        }
        RequestClient.notifyHitCacheSuccess(url, tag);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The whole entry is read into memory, with no known total and no progress.
            copy(entry.getCacheData(), out, 0, -1, false);
        } catch (IOException e) {
            throw new VolleyError(e.toString(), e);
        }
        byte[] data = out.toByteArray();
        // A cached answer always reports status 200 and has no headers.
        return VolleyResponse.success(200, bytes(data), data.length, null);
    }

    private VolleyResponse<RequestInputStream> fetch() throws VolleyError {
        NetworkResponse response = mNetwork.performRequest(mRequest, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Progress is posted against the server's content length, which is -1 when unknown.
            copy(response.content, out, 0, response.contentLength, true);
        } catch (IOException e) {
            throw new VolleyError(e.toString(), e);
        }
        byte[] data = out.toByteArray();
        notifyTraffic(data.length);
        // Only a cacheable GET is stored; the result of the write is not checked.
        if (mRequest.shouldCache()) {
            cache().write(mRequest.getCacheKey(), data, null);
        }
        return VolleyResponse.success(response.statusCode, bytes(data), data.length, response.headers);
    }

    private VolleyResponse<RequestInputStream> download() throws VolleyError {
        // Huge downloads need the file store from the Volley instance; without it the request
        // fails at once.
        final DiskLruCache store = Volley.instance(null).diskLurCache();
        if (store == null) {
            throw new VolleyError("no file store for huge downloads");
        }
        String key = mRequest.getCacheKey();
        try {
            // If 1000 bytes are already stored, the request carries "Range: bytes=1000-".
            long stored = storedLength(store, key);
            Map<String, String> range = stored > 0 ? Collections.singletonMap("Range", "bytes=" + stored + "-") : null;
            NetworkResponse response;
            try {
                response = mNetwork.performRequest(mRequest, range);
            } catch (ServerError e) {
                // 416: the range starts at the end, so the store holds the whole body already.
                if (stored == 0 || e.networkResponse == null || e.networkResponse.statusCode != 416) {
                    throw e;
                }
                return VolleyResponse.success(200, stored(store, key), stored, null);
            }
            // Without 206 the server sent the whole body, which replaces what was stored.
            long offset = response.statusCode == 206 ? stored : 0;
            // A null editor means another edit of this key is open. The body is closed so the
            // connection is released.
            DiskLruCache.Editor editor = store.edit(key);
            if (editor == null) {
                response.content.close();
                throw new VolleyError("the download is under way already");
            }
            // With an offset, the stream first copies the stored bytes, so new bytes follow them.
            OutputStream out = editor.newOutputStream(0, offset > 0);
            long length;
            try {
                // With 1000 bytes stored and a content length of 500, the total is 1500. Progress
                // then runs from 1000 up, and the length becomes 1500.
                long total = response.contentLength < 0 ? -1 : offset + response.contentLength;
                length = offset + copy(response.content, out, offset, total, true);
            } finally {
                out.close();
                // What came is kept even when the transfer broke off, for the next one to resume.
                editor.commit();
            }
            // Only the bytes received in this run are counted as traffic.
            notifyTraffic(length - offset);
            // The body reads the committed value back from the store.
            return VolleyResponse.success(response.statusCode, stored(store, key), length, response.headers);
        } catch (IOException e) {
            throw new VolleyError(e.toString(), e);
        }
    }

    /**
     * Returns 0 when nothing is stored, so no Range header is sent.
     */
    private static long storedLength(DiskLruCache store, String key) throws IOException {
        DiskLruCache.Snapshot snapshot = store.get(key);
        if (snapshot == null) {
            return 0;
        }
        // Only the length is needed, so the snapshot's stream is closed at once.
        snapshot.getInputStream(0).close();
        return snapshot.getLength(0);
    }

    private void notifyTraffic(long rxDataLen) {
        // The sent size is the request body's length, or 0 without a body.
        byte[] body = mRequest.getBody();
        RequestClient.notifyTrafficState(body == null ? 0 : body.length, rxDataLen, mRequest.getUrl(), mRequest.getTag());
    }

    /**
     * Copies the stream and closes it, posting the progress after each chunk when asked.
     *
     * @return the count of bytes copied
     */
    private long copy(InputStream in, OutputStream out, long done, final long total, boolean progress)
            throws IOException {
        long copied = 0;
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int size;
            while ((size = in.read(buffer)) != -1) {
                out.write(buffer, 0, size);
                copied += size;
                if (progress) {
                    // Captured per chunk, so each posted runnable reports its own count.
                    final long current = done + copied;
                    mDelivery.postResponse(mRequest, new Runnable() {

                        @Override
                        public void run() {
                            // Checked on the main thread, so progress stops as soon as the request
                            // is cancelled.
                            if (!mRequest.isCanceled()) {
                                mRequest.deliverProgress(total, current);
                            }
                        }
                    });
                }
            }
        } finally {
            // The input is closed even on failure; the output is left for the caller to close.
            in.close();
        }
        return copied;
    }

    private static RequestInputStream bytes(final byte[] data) {
        return new RequestInputStream() {

            @Override
            protected InputStream open() {
                // Each open returns a new stream over the same array, starting at byte 0.
                return new ByteArrayInputStream(data);
            }
        };
    }

    private static RequestInputStream stored(final DiskLruCache store, final String key) {
        return new RequestInputStream() {

            @Override
            protected InputStream open() throws IOException {
                // The snapshot is taken when the body is opened, so an entry removed before then
                // throws FileNotFoundException.
                DiskLruCache.Snapshot snapshot = store.get(key);
                if (snapshot == null) {
                    throw new FileNotFoundException(key);
                }
                return snapshot.getInputStream(0);
            }
        };
    }
}

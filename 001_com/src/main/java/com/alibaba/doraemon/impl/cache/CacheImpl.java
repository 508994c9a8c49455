/*
 * Two-tier disk cache in which byte-array entries go to an LruFileStore file and streamed entries
 * go to a DiskLruCache, both opened lazily by init() on the first call that needs them. read and
 * has check the small store first and fall back to the huge store. write goes only to the small
 * store, while wirteHuge and appendHuge go only to the huge one. read (on its huge path),
 * wirteHuge and remove lock the key while touching the huge store. The directory and size factors
 * are read only by init, so they take effect only if set before the stores are opened.
 */
package com.alibaba.doraemon.impl.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.cache.CacheEntity;
import com.alibaba.doraemon.utils.ByteArrayPool;
import com.alibaba.doraemon.utils.KeyLock;
import com.alibaba.wukong.auth.LruFileStore;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

public class CacheImpl implements Cache {

    private final String TAG = "Cache";

    /**
     * First line of a huge entry's value 1: "t" when the data copy reached end of stream, "f"
     * otherwise; readFromHuge turns it into the entity's integrity flag.
     */
    private static final String TRUE = "t";
    private static final String FALSE = "f";
    private Context mAppContext;
    private LruFileStore mCache;
    private DiskLruCache mHugeCache;
    private String mCacheDir = null;
    /**
     * Scales the external-storage capacity; 0 skips external storage entirely and selects the app
     * cache directory branch.
     */
    private float mSdcardFactor = 1.0f;
    /**
     * Scales the internal capacity; if this is 0 and external storage is not used, no store is
     * opened and every operation fails.
     */
    private float mAppCacheFactor = 1.0f;

    /**
     * Divisor of the external volume's total size: with factor 1 and a 32 GiB volume
     * (34,359,738,368 bytes) the small store gets 34359738368 / 204 ≈ 168,430,090 bytes and the
     * huge store five times that.
     */
    private final int SDCARD_PROPORTION = 204;
    /**
     * Divisor of the internal volume's total size, e.g. 8,589,934,592 / 512 = 16,777,216 bytes
     * with factor 1.
     */
    private final int APPCACHE_PROPORTION = 512;

    /**
     * Floors of 5,242,880 and 20,971,520 bytes, applied after the division so a small volume or a
     * failed StatFs (capacity 0) still gets a usable size.
     */
    private final int MIN_APPCACHE_CAPACITY = 5120 * 1024;
    private final int MIN_SDCARD_CAPACITY = 5120 * 1024 * 4;

    /**
     * The small store's file name, placed in a per-process subdirectory by processIndependent.
     */
    private final String CACHE_FILE = "chocolate.cache";

    private static final String DEFAULT_DIR = "";

    /**
     * Per-key lock, so a key's huge entry is not read, written and removed at the same moment by
     * those methods.
     */
    private KeyLock<String> mKeyLock = new KeyLock<String>();

    protected CacheImpl(Context context) {
        mAppContext = context.getApplicationContext();
    }

    /**
     * Like the two factor setters, this is read only by init(), which returns early once both
     * stores are open, so it must be set before the first cache call.
     */
    @Override
    public void setCacheDir(String cacheDir) {
        mCacheDir = cacheDir;
    }

    @Override
    public void setSdcardFactor(float factor) {
        mSdcardFactor = factor;
    }

    @Override
    public void setAppCacheFactor(float factor) {
        mAppCacheFactor = factor;
    }

    /**
     * Returns null when neither store has the key or the stores cannot be opened.
     */
    @Override
    public CacheEntity read(String key) {
        if (TextUtils.isEmpty(key)) {
            DoraemonLog.e(TAG, "read key is null");
            return null;
        }

        // init() keeps any store that is already open and opens only the missing one.
        if (mCache == null || mHugeCache == null) {
            if (!init()) {
                return null;
            }
        }

        LruFileStore.Entry entry = mCache.get(key);
        if (entry != null) {
            // Small entries are whole byte arrays, so the entity is always marked complete.
            return new CacheEntityImpl(entry.mData, entry.mDescription);
        } else {
            try {
                mKeyLock.lock(key);

                return readFromHuge(key);
            } finally {
                mKeyLock.unlock(key);
            }
        }
    }

    /**
     * Builds an entity from the huge store's snapshot: value 0 is wrapped as the data stream and
     * value 1 is parsed as a flag line plus description. Returns null when the key is absent or on
     * an I/O error. The data stream is left open for the caller.
     */
    private CacheEntity readFromHuge(String key) {
        InputStream is = null;
        try {
            DiskLruCache.Snapshot value = mHugeCache.get(key);
            if (value != null) {
                // Data stream that can be re-opened from the snapshot when reset without a mark
                InputStream data = new BufferedInputStream(value.getInputStream(0)) {
                    // From API 18 the limit is capped at the current buffer length, so the buffer
                    // is never grown past its size; on older versions the mark always uses the
                    // buffer length, whatever limit is asked for.
                    @Override
                    public synchronized void mark(int readlimit) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            if (readlimit > this.buf.length) {
                                readlimit = this.buf.length;
                            }
                            super.mark(readlimit);
                        } else {
                            super.mark(this.buf.length);
                        }
                    }

                    @Override
                    public synchronized void reset() throws IOException {
                        if (this.markpos == -1) {
                            this.pos = 0;
                            this.count = 0;
                            this.marklimit = 0;
                            this.markpos = 0;
                            if (null != this.in)
                                this.in.close();
                            this.in = mHugeCache.get(key).getInputStream(0);
                        } else {
                            super.reset();
                        }
                    }
                };
                // A value 1 of zero length holds no flag line, so the entry is returned as
                // incomplete and without a description.
                long len = value.getLength(1);
                if (len <= 0) {
                    return new CacheEntityImpl(data, null, value.getLength(0), false);
                } else {
                    is = value.getInputStream(1);
                    if (is == null) {
                        return new CacheEntityImpl(data, null, value.getLength(0), false);
                    }

                    // One char per byte, so the description comes back byte for byte.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));
                    String flag = reader.readLine();
                    if (flag == null) {
                        return new CacheEntityImpl(data, null, value.getLength(0), false);
                    }

                    // Takes off the flag and its newline to get the description length: with a
                    // 10-byte value 1 and flag "t", 10 - 1 - 1 = 8 chars remain.
                    len = len - flag.length() - 1;
                    if (len > 0) {
                        // The rest is read whole, as the description may hold line breaks.
                        char[] rest = new char[(int) len];
                        byte[] desc = new String(rest, 0, reader.read(rest)).getBytes("ISO-8859-1");
                        // Only the exact flag "t" marks the entry complete; any other first line
                        // reads as incomplete.
                        return new CacheEntityImpl(data, desc, value.getLength(0), TRUE.equals(flag));
                    }

                    return new CacheEntityImpl(data, null, value.getLength(0), TRUE.equals(flag));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            try {
                mHugeCache.delete();
                mHugeCache = DiskLruCache.open(mHugeCache.getDirectory(), mHugeCache.appVersion, mHugeCache.valueCount,
                        mHugeCache.getMaxSize());
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } finally {
            // Only the description stream is closed here; the data stream belongs to the returned
            // entity.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Writes only to the small store; it needs just that store open, so init() runs only when the
     * small store is missing.
     */
    @Override
    public boolean write(String key, byte[] data, byte[] description) {
        if (TextUtils.isEmpty(key)) {
            DoraemonLog.e(TAG, "wirte key is null");
            return false;
        }

        if (mCache != null || init()) {
            return mCache.write(key, data, description);
        }
        return false;
    }

    /**
     * Same routing as the other write, with length passed through unchanged to the store.
     */
    @Override
    public boolean write(String key, byte[] data, int length, byte[] description) {
        if (TextUtils.isEmpty(key)) {
            DoraemonLog.e(TAG, "wirte key is null");
            return false;
        }

        if (mCache != null || init()) {
            return mCache.write(key, data, length, description);
        }
        return false;
    }

    /**
     * Replaces the key's huge entry with the stream's contents; the call returns only once the
     * stream ends or fails.
     */
    @Override
    public boolean wirteHuge(String key, InputStream is, byte[] description) {
        if (TextUtils.isEmpty(key)) {
            DoraemonLog.e(TAG, "wirteHuge key is null");
            return false;
        }

        return wirteHuge(key, is, description, false);
    }

    /**
     * Copies the stream into value 0 under the key's lock in pooled 5 KiB chunks, then writes
     * value 1 and commits even after a failed copy, so the entry records whether it is complete.
     * append is passed only to value 0's stream; value 1 is always rewritten.
     */
    private boolean wirteHuge(String key, InputStream is, byte[] description, boolean append) {
        if (mHugeCache == null && !init()) {
            return false;
        }

        boolean result = false;
        OutputStream os = null;
        DiskLruCache.Editor editor = null;
        // Taken from the shared pool and returned in the finally block whatever the outcome.
        byte[] buffer = ByteArrayPool.getBuf(5 * 1024);
        int size = 0;

        try {
            mKeyLock.lock(key);
            editor = mHugeCache.edit(key);
            os = editor.newOutputStream(0, append);
            size = is.read(buffer);
            // A read returning -255 stops the copy as end of stream does but leaves result false,
            // so the entry is committed with the "f" flag.
            while (size != -1 && size != -255) {
                os.write(buffer, 0, size);
                size = is.read(buffer);
            }
            // Only a normal end of stream counts as success; an IOException also leaves result
            // false.
            if (size == -1) {
                result = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Value 0 is flushed and closed before value 1 is opened and before the commit.
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            ByteArrayPool.returnBuf(buffer);

            // Runs even when the copy failed: the "f" flag line is still followed by the
            // description and the edit is committed, so readers find an entry marked incomplete.
            if (editor != null) {
                OutputStream descOs = null;
                try {
                    descOs = editor.newOutputStream(1, false);
                    if (result) {
                        descOs.write(TRUE.getBytes());
                    } else {
                        descOs.write(FALSE.getBytes());
                    }
                    descOs.write('\n');
                    if (description != null && description.length > 0) {
                        descOs.write(description, 0, description.length);
                    }
                    editor.commit();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (descOs != null) {
                            descOs.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Released only after the commit, so a read of the same key waits for the finished
            // entry.
            mKeyLock.unlock(key);
        }

        return result;
    }

    /**
     * Like wirteHuge but with append set; value 1 is rebuilt from scratch, so the flag and
     * description reflect only this call.
     */
    @Override
    public boolean appendHuge(String key, InputStream is, byte[] description) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        return wirteHuge(key, is, description, true);
    }

    @Override
    public boolean remove(String key) {
        if (TextUtils.isEmpty(key)) {
            DoraemonLog.e(TAG, "remove key is null");
            return false;
        }

        if (mCache == null || mHugeCache == null) {
            if (!init()) {
                return false;
            }
        }

        // Removal from the small store runs outside the key lock; only the huge store call is
        // locked.
        boolean result = mCache.remove(key);
        try {
            mKeyLock.lock(key);
            // The huge entry is removed too, whatever the small store returned; the result is
            // true when either store held the key.
            result |= mHugeCache.remove(key);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mKeyLock.unlock(key);
        }

        return result;
    }

    /**
     * Sum of both stores' current sizes, or 0 when they cannot be opened.
     */
    @Override
    public long getCacheSize() {
        if (mCache != null && mHugeCache != null || init()) {
            return mCache.getCacheSize() + mHugeCache.size();
        }
        return 0;
    }

    /**
     * Wipes the huge store by deleting it and reopening it with the same settings, then clears the
     * small store. The result reflects only the small store, because a failed reopen is only
     * logged.
     */
    @Override
    public boolean clear() {
        if (mCache != null && mHugeCache != null || init()) {
            try {
                mHugeCache.delete();
                mHugeCache = DiskLruCache.open(mHugeCache.getDirectory(), mHugeCache.appVersion, mHugeCache.valueCount,
                        mHugeCache.getMaxSize());
            } catch (IOException e) {
                e.printStackTrace();
            }

            return mCache.clear();
        }

        return false;
    }

    /**
     * Closes whichever stores are open; the fields are not cleared, so init() does not reopen them
     * afterwards.
     */
    @Override
    public void close() {
        if (mCache != null) {
            mCache.close();
        }
        try {
            if (mHugeCache != null) {
                mHugeCache.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the small store has the key, or when the huge entry exists and its flag says the
     * copy completed; a partial huge entry counts as absent.
     */
    @Override
    public boolean has(String key) {
        if (TextUtils.isEmpty(key)) {
            DoraemonLog.e(TAG, "has key is null");
            return false;
        }

        if (mCache != null && mHugeCache != null || init()) {
            if (mCache.has(key, 0)) {
                return true;
            }

            // Called without the key lock, unlike the huge path in read.
            CacheEntity entity = readFromHuge(key);
            if (entity == null) {
                return false;
            }
            // Only the flag is needed, so the data stream opened for the entry is closed.
            try {
                entity.getCacheData().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return entity.isIntegrity();
        }

        return false;
    }

    /**
     * Synchronized so that concurrent first calls do not open the stores twice: a store that is
     * already open is kept. It returns true only when both stores are open. External storage is
     * preferred unless the sdcard factor is 0.
     */
    private synchronized boolean init() {
        if (mCache != null && mHugeCache != null) {
            return true;
        }
        String cacheDir = mCacheDir != null ? mCacheDir : DEFAULT_DIR;
        String state = null;
        // Any exception while asking for the storage state leaves state null, which selects the
        // internal branch.
        try {
            state = Environment.getExternalStorageState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (state != null && state.equals(Environment.MEDIA_MOUNTED) && mSdcardFactor != 0) {
            String path = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                // Prefers the app's external cache directory and falls back to the external
                // storage root when that is missing.
                if (mAppContext.getExternalCacheDir() != null) {
                    path = mAppContext.getExternalCacheDir().getAbsolutePath();
                }
                if (TextUtils.isEmpty(path)) {
                    path = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
            } else {
                if (Environment.getExternalStorageDirectory() != null) {
                    path = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
            }

            long sdcardCapacity = 0;
            try {
                // If StatFs throws IllegalArgumentException for the path, capacity stays 0 and the
                // floor below raises it to 20,971,520 bytes.
                StatFs statFs = new StatFs(path);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    sdcardCapacity = statFs.getBlockSizeLong() * statFs.getBlockCountLong();
                } else {
                    // The int block size is widened before multiplying so the product cannot
                    // overflow int.
                    sdcardCapacity = (long) statFs.getBlockSize() * statFs.getBlockCount();
                }
                sdcardCapacity = (long) (mSdcardFactor * sdcardCapacity / SDCARD_PROPORTION);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            sdcardCapacity = sdcardCapacity < MIN_SDCARD_CAPACITY ? MIN_SDCARD_CAPACITY : sdcardCapacity;

            File file = new File(path, cacheDir);
            // Only the small store's file is made per process; the huge store opens the shared
            // directory itself.
            String cachePath = processIndependent(mAppContext, file.getAbsolutePath(), CACHE_FILE);
            try {
                if (mCache == null) {
                    // LruFileStore takes an int size, so the capacity is capped at
                    // Integer.MAX_VALUE; the huge store gets five times the uncapped long value.
                    mCache = LruFileStore.open(cachePath, (int) Math.min(sdcardCapacity, Integer.MAX_VALUE), false);
                }
                if (mHugeCache == null) {
                    // Two values per entry: the data, and the flag line followed by the
                    // description.
                    mHugeCache = DiskLruCache.open(file, 1, 2, sdcardCapacity * 5L);
                }
            } catch (VerifyError error) {
                error.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (mAppCacheFactor != 0 && mAppContext.getCacheDir() != null) {
            String path = mAppContext.getCacheDir().getAbsolutePath();
            long appCacheCapacity = 0;
            StatFs statFs = new StatFs(path);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    appCacheCapacity = statFs.getBlockSizeLong() * statFs.getBlockCountLong();
                } else {
                    appCacheCapacity = (long) statFs.getBlockSize() * statFs.getBlockCount();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Same scaling as the external branch, but with divisor 512 and a floor of 5,242,880
            // bytes.
            appCacheCapacity = (long) (mAppCacheFactor * appCacheCapacity / APPCACHE_PROPORTION);
            appCacheCapacity = appCacheCapacity < MIN_APPCACHE_CAPACITY ? MIN_APPCACHE_CAPACITY : appCacheCapacity;

            File file = new File(path, cacheDir);
            String cachePath = processIndependent(mAppContext, file.getAbsolutePath(), CACHE_FILE);
            try {
                if (mCache == null) {
                    mCache = LruFileStore.open(cachePath, (int) Math.min(appCacheCapacity, Integer.MAX_VALUE), false);
                }
                if (mHugeCache == null) {
                    mHugeCache = DiskLruCache.open(file, 1, 2, appCacheCapacity * 5L);
                }
            } catch (VerifyError error) {
                error.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (mCache != null && mHugeCache != null) {
            return true;
        }

        return false;
    }


    /**
     * Finds the calling process by matching its pid among the running app processes and returns
     * baseDir/processName/fileName, so each process of the app gets its own small-store file. It
     * falls back to baseDir/fileName when the process list is unavailable or has no match.
     */
    private String processIndependent(Context context, String baseDir, String fileName) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (null != am) {
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            if (null != list && list.size() > 0) {
                for (ActivityManager.RunningAppProcessInfo info : list) {
                    if (info.pid == pid) {
                        return new File(new File(baseDir, info.processName), fileName).getAbsolutePath();
                    }
                }
            }
        }

        return new File(baseDir, fileName).getAbsolutePath();
    }
}

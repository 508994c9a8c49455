package com.alibaba.doraemon.impl.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The store of huge values, handing on to com.jakewharton.disklrucache.DiskLruCache. Any string
 * is a key here: it is hashed to that cache's key alphabet. An editor's stream can append to the
 * value last committed at its index. It throws IllegalStateException once closed.
 */
public class DiskLruCache {

    final int appVersion;
    final int valueCount;
    private final com.jakewharton.disklrucache.DiskLruCache mCache;

    private DiskLruCache(com.jakewharton.disklrucache.DiskLruCache cache, int appVersion, int valueCount) {
        mCache = cache;
        this.appVersion = appVersion;
        this.valueCount = valueCount;
    }

    /**
     * These are passed to the library's open. A changed appVersion makes it drop what was stored.
     * Each entry holds valueCount values, indexed 0 to valueCount - 1.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        return new DiskLruCache(com.jakewharton.disklrucache.DiskLruCache.open(directory, appVersion, valueCount,
                maxSize), appVersion, valueCount);
    }

    /**
     * Returns null when the key has no committed entry.
     */
    public Snapshot get(String key) throws IOException {
        // The same hash is used by get, edit and remove, so one string always reaches one entry.
        com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot = mCache.get(hash(key));
        return snapshot == null ? null : new Snapshot(snapshot);
    }

    /**
     * Returns null while another edit of the key is in progress.
     */
    public Editor edit(String key) throws IOException {
        com.jakewharton.disklrucache.DiskLruCache.Editor editor = mCache.edit(hash(key));
        return editor == null ? null : new Editor(editor);
    }

    public boolean remove(String key) throws IOException {
        return mCache.remove(hash(key));
    }

    public long size() {
        return mCache.size();
    }

    public long getMaxSize() {
        return mCache.getMaxSize();
    }

    public File getDirectory() {
        return mCache.getDirectory();
    }

    /**
     * Closes the store and deletes everything in its directory.
     */
    public void delete() throws IOException {
        mCache.delete();
    }

    public void close() throws IOException {
        mCache.close();
    }

    /**
     * The hex form fits the library's lowercase key alphabet, whatever characters the key holds.
     */
    private static String hash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(Charset.forName("UTF-8")));
            // The sign argument 1 keeps the number non-negative, and %032x pads it. A digest
            // starting 0x00 0x0f gives "000f…", not "f…", so every key is 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not reached.
            throw new AssertionError(e);
        }
    }

    public static class Snapshot {

        private final com.jakewharton.disklrucache.DiskLruCache.Snapshot mSnapshot;

        private Snapshot(com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot) {
            mSnapshot = snapshot;
        }

        /**
         * The index runs from 0 to valueCount - 1.
         */
        public InputStream getInputStream(int index) {
            return mSnapshot.getInputStream(index);
        }

        public long getLength(int index) {
            return mSnapshot.getLength(index);
        }
    }

    public static class Editor {

        private final com.jakewharton.disklrucache.DiskLruCache.Editor mEditor;

        private Editor(com.jakewharton.disklrucache.DiskLruCache.Editor editor) {
            mEditor = editor;
        }

        /**
         * With append, the stream first gets a copy of the value last committed at this index, so
         * what is written goes after it.
         */
        public OutputStream newOutputStream(int index, boolean append) throws IOException {
            // The library writes the new value to a separate file, and the committed one stays
            // readable until commit. That is why it can still be copied in here.
            OutputStream os = mEditor.newOutputStream(index);
            // Old is null when nothing was committed at this index yet. Then an append writes from
            // the start.
            InputStream old = append ? mEditor.newInputStream(index) : null;
            if (old != null) {
                try {
                    byte[] buffer = new byte[8 * 1024];
                    int size;
                    while ((size = old.read(buffer)) != -1) {
                        os.write(buffer, 0, size);
                    }
                } finally {
                    // Only the old stream is closed here. The returned one is the caller's to
                    // close before commit.
                    old.close();
                }
            }
            return os;
        }

        public void commit() throws IOException {
            mEditor.commit();
        }
    }
}

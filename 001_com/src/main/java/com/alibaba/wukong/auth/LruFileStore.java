package com.alibaba.wukong.auth;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small key-value store in one file. Each write appends a record (key, data, description) and
 * each removal a record without data; opening replays the file, so entries survive a close. An
 * index in memory points at each key's latest record. When the live records pass the capacity
 * (in bytes), the least recently used are removed, and when the file grows past twice the
 * capacity it is rewritten with the live records only.
 */
public class LruFileStore {

    /**
     * One entry as read back: its data and description.
     */
    public static class Entry {
        public byte[] mData;
        public byte[] mDescription;
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String mPath;
    private final int mCapacity;
    private final boolean mSync;
    private RandomAccessFile mFile;
    /**
     * mEnd is the end of the last whole record, where the next append goes. mSize counts only live
     * records, so it never passes mEnd.
     */
    private long mEnd;
    private long mSize;
    /**
     * Key to {data offset, data length, description length (-1 for none), record size}, in
     * access order, eldest first.
     */
    private final LinkedHashMap<String, long[]> mIndex = new LinkedHashMap<String, long[]>(16, 0.75f, true);

    private LruFileStore(String path, int capacity, boolean sync) {
        mPath = path;
        mCapacity = capacity;
        mSync = sync;
    }

    /**
     * Opens the store in the file at path, creating it if needed. With sync set, every change is
     * forced to the device before the call returns.
     */
    public static LruFileStore open(String path, int capacity, boolean sync) throws IOException {
        LruFileStore store = new LruFileStore(path, capacity, sync);
        store.open();
        return store;
    }

    private void open() throws IOException {
        File file = new File(mPath);
        // The path needs a parent directory; a bare name gives a null parent here.
        file.getParentFile().mkdirs();
        mFile = new RandomAccessFile(file, "rw");
        long length = mFile.length();
        // A second stream replays the file from the start, while mFile stays open for later
        // writes.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            while (mEnd < length) {
                int keyLength = in.readInt();
                // A negative length, or one that runs past the end, means a torn record: replay
                // stops, and everything from mEnd on is cut below.
                if (keyLength < 0 || mEnd + 12 + keyLength > length) {
                    break;
                }
                String key = readKey(in, keyLength);
                int dataLength = in.readInt();
                int descLength = in.readInt();
                // 12 bytes hold three ints, and a length of -1 counts as 0. Example: a 2-byte key,
                // 10 bytes of data and 3 of description make 27 bytes.
                long size = 12L + keyLength + Math.max(dataLength, 0) + Math.max(descLength, 0);
                if (dataLength < -1 || descLength < -1 || mEnd + size > length) {
                    break;
                }
                in.skipBytes(Math.max(dataLength, 0) + Math.max(descLength, 0));
                // A later record replaces any earlier one for the key; a removal record (data -1)
                // leaves the key out.
                drop(key);
                if (dataLength >= 0) {
                    // Data starts after the 12-byte header and the key: a record at 100 with a
                    // 2-byte key has its data at 114.
                    mIndex.put(key, new long[] {mEnd + 12 + keyLength, dataLength, descLength, size});
                    mSize += size;
                }
                mEnd += size;
            }
        } catch (EOFException e) {
            // A record cut short by a crash ends the replay; it is cut off below.
        } finally {
            in.close();
        }
        // Cuts the torn tail, so the next append starts right after the last whole record.
        mFile.setLength(mEnd);
        // The capacity may be smaller than at the last open, so entries may be removed right away.
        trim();
    }

    private static String readKey(DataInputStream in, int length) throws IOException {
        byte[] key = new byte[length];
        in.readFully(key);
        return new String(key, UTF8);
    }

    public synchronized Entry get(String key) {
        // After close, or a failed clear, mFile is null and every lookup misses.
        long[] slot = mFile == null ? null : mIndex.get(key);
        if (slot == null) {
            return null;
        }
        try {
            return read(mFile, slot);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean write(String key, byte[] data, byte[] description) {
        // Null data gives false before data.length is read.
        return data != null && write(key, data, data.length, description);
    }

    public synchronized boolean write(String key, byte[] data, int length, byte[] description) {
        if (mFile == null || key == null || data == null) {
            return false;
        }
        try {
            // Appends before the index changes, so on failure the index still points at the old
            // record.
            long[] slot = append(key, data, length, description);
            // A record larger than the capacity is refused, and the old value stays.
            if (slot == null) {
                return false;
            }
            // Subtracts the replaced record's size before the new one is counted.
            drop(key);
            mIndex.put(key, slot);
            mSize += slot[3];
            trim();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized boolean remove(String key) {
        if (mFile == null || !mIndex.containsKey(key)) {
            return false;
        }
        try {
            // The removal is a record of its own, so a replay after reopening also forgets the
            // key.
            delete(key);
            compactIfNeeded();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Bytes of the live records.
     */
    public synchronized long getCacheSize() {
        return mSize;
    }

    /**
     * Starts an empty file at the same path, even when the old one was deleted meanwhile.
     */
    public synchronized boolean clear() {
        if (mFile == null) {
            return false;
        }
        // close resets the index and counters; open then finds no file and starts from zero.
        close();
        new File(mPath).delete();
        try {
            open();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized void close() {
        if (mFile != null) {
            try {
                mFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reset even when closing fails, so the store counts as closed.
        mFile = null;
        mIndex.clear();
        mEnd = 0;
        mSize = 0;
    }

    /**
     * Whether the key holds at least minLength bytes of data.
     */
    public synchronized boolean has(String key, int minLength) {
        long[] slot = mFile == null ? null : mIndex.get(key);
        // slot[1] is the data length.
        return slot != null && slot[1] >= minLength;
    }

    private static Entry read(RandomAccessFile file, long[] slot) throws IOException {
        Entry entry = new Entry();
        // The casts hold because a record is at most the capacity, which is an int.
        entry.mData = new byte[(int) slot[1]];
        file.seek(slot[0]);
        file.readFully(entry.mData);
        // The description follows the data directly, so no second seek is needed.
        if (slot[2] >= 0) {
            entry.mDescription = new byte[(int) slot[2]];
            file.readFully(entry.mDescription);
        }
        return entry;
    }

    /**
     * Appends a record at the end of the file; a null data marks a removal. Returns its slot, or
     * null when the record alone is larger than the capacity.
     */
    private long[] append(String key, byte[] data, int length, byte[] description) throws IOException {
        byte[] keyBytes = key.getBytes(UTF8);
        // -1 marks a removal; a replay keeps such a key out of the index.
        int dataLength = data == null ? -1 : length;
        int descLength = description == null ? -1 : description.length;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(keyBytes.length);
        out.write(keyBytes);
        out.writeInt(dataLength);
        out.writeInt(descLength);
        if (data != null) {
            out.write(data, 0, length);
        }
        if (description != null) {
            out.write(description);
        }
        // Only data records are checked; a removal record is always written.
        if (data != null && bytes.size() > mCapacity) {
            return null;
        }
        try {
            mFile.seek(mEnd);
            mFile.write(bytes.toByteArray());
            if (mSync) {
                mFile.getFD().sync();
            }
        } catch (IOException e) {
            // Cuts back a partial write, so the file ends at the last whole record.
            mFile.setLength(mEnd);
            throw e;
        }
        // The slot is {data offset, data length, description length, record size}.
        long[] slot = {mEnd + 12 + keyBytes.length, dataLength, descLength, bytes.size()};
        // Moved only after the write succeeded.
        mEnd += bytes.size();
        return slot;
    }

    private void drop(String key) {
        long[] slot = mIndex.remove(key);
        if (slot != null) {
            // slot[3] is the whole record's size, header included.
            mSize -= slot[3];
        }
    }

    private void delete(String key) throws IOException {
        append(key, null, 0, null);
        drop(key);
    }

    /**
     * Removes the least recently used entries until the live records fit the capacity.
     */
    private void trim() throws IOException {
        // The first key in access order is the eldest. Each delete appends a removal record, and
        // the compaction below takes back the space.
        while (mSize > mCapacity) {
            delete(mIndex.keySet().iterator().next());
        }
        compactIfNeeded();
    }

    /**
     * Once the file is over twice the capacity, copies the live records, eldest first, to a new
     * file that then takes the old one's place.
     */
    private void compactIfNeeded() throws IOException {
        // Example: with a capacity of 1000, the file is compacted once it passes 2000 bytes, while
        // its live records take at most 1000.
        if (mEnd <= 2L * mCapacity) {
            return;
        }
        File temp = new File(mPath + ".tmp");
        RandomAccessFile old = mFile;
        // Copied before the index is cleared; the copy keeps eldest-first order for the rewrite.
        Map<String, long[]> live = new LinkedHashMap<String, long[]>(mIndex);
        mFile = new RandomAccessFile(temp, "rw");
        mFile.setLength(0);
        mEnd = 0;
        mSize = 0;
        mIndex.clear();
        for (Map.Entry<String, long[]> e : live.entrySet()) {
            Entry entry = read(old, e.getValue());
            // append writes to mFile, which is now the temp file; reads use the old file at the
            // old offsets.
            long[] slot = append(e.getKey(), entry.mData, entry.mData.length, entry.mDescription);
            mIndex.put(e.getKey(), slot);
            mSize += slot[3];
        }
        old.close();
        // The old file is not written during the copy, so a crash before the rename loses nothing.
        if (!temp.renameTo(new File(mPath))) {
            throw new IOException("cannot replace " + mPath);
        }
    }
}

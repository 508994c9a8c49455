/*
 * Tracks one file uploaded in fixed-size fragments. It reads fragment bytes from disk, records
 * which fragment indices are in flight and which are done, and passes success, failure and
 * progress to its listeners. fragSize must be set by setFragSize or loadFromExtra before fragments
 * are read or completion is checked, since both compute with it. getNextAvailableFrag marks an
 * index as sending, markFragFinished or onUploadProcess marks it done, and reset clears both sets
 * so every fragment is sent again. getExtra and loadFromExtra save and restore this state.
 */
package com.selrovel.protocol.upload;

import android.os.SystemClock;

import com.selrovel.protocol.config.SwitchBits;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.log.Loggers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.CRC32;

public class UpFileItem {

    static Logger logger = Loggers.getLogger();

    /**
     * Length taken at construction and cast to int; File.length gives 0 for a missing file.
     * resetFileLen reads it again from disk.
     */
    private volatile int fileLen;

    private final String filePath;

    private final String fileName;

    private final MediaType mediaType;

    private volatile long uip;

    private volatile String upId = Constants.UPLOAD_START_ID;

    private List<OnFileUploadListener> listeners;

    /**
     * Fragment indices confirmed done. loadPonits replaces the whole set, while other methods
     * change it in place.
     */
    private volatile BitSet points;

    /**
     * Indices handed out by getNextAvailableFrag and not yet finished. Together with points, this
     * set keeps an index from being handed out twice.
     */
    private final BitSet sendingPonits;

    private volatile int fragSize;

    /**
     * Running total of the fragment lengths reported through onUploadProcess; reset does not clear
     * it.
     */
    private volatile int successLen = 0;

    public volatile int resetTimes = 0;

    public volatile boolean isPrivate = false;  // 是否私有空间
    public volatile boolean isStreamming = false;  // 是否流模式
    public volatile boolean isHd = false; //是否是高清图
    public volatile boolean isAvatar = false; //是否是头像
    public volatile boolean isMediaId = false;  // 是否媒体Id

    public volatile boolean isWebpToJpg = true;

    /**
     * While isStreamming is true and this flag is false, a short last fragment is held back by
     * getFragBuf.
     */
    public volatile boolean streamCommitted = false;
    public final ReentrantLock commitLock = new ReentrantLock();
    public volatile AtomicBoolean fileCommitted = new AtomicBoolean(false);
    public volatile AtomicBoolean prepareReady = new AtomicBoolean(false);

    /**
     * startTime, preStartTime and endTime come from elapsedRealtime and feed the durations in
     * printAccessLog.
     */
    public long startTime = SystemClock.elapsedRealtime();
    public volatile long preStartTime = 0;
    public volatile long endTime = 0;
    public volatile boolean isFailed = false;

    public AtomicInteger retryTimes = new AtomicInteger();// 这个文件总共的失败重试次数

    public UpFileItem(String filePath, MediaType mediaType) {
        this.filePath = filePath;
        this.mediaType = mediaType;
        File file = new File(this.filePath);
        this.fileLen = (int) file.length();
        this.fileName = file.getName();
        this.listeners = new CopyOnWriteArrayList<OnFileUploadListener>();
        this.points = new BitSet();
        this.sendingPonits = new BitSet();
    }

    public void addOnFileUploadListener(OnFileUploadListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Replaces every listener with this one. Because listeners is a CopyOnWriteArrayList, a
     * callback loop already running iterates its own snapshot and is not disturbed.
     */
    public void updateUploadListener(OnFileUploadListener listener) {
        this.listeners.clear();
        this.listeners.add(listener);
    }

    public void onSuccess(Map<String, String> resMapping) {
        for (OnFileUploadListener listener : listeners) {
            listener.onSuccess(resMapping);
        }
        endTime = SystemClock.elapsedRealtime();
        printAccessLog();
    }

    /**
     * isFailed and endTime are set before listeners run, so they and the log see the final state.
     * One UploaderExtra is built and shared by all listeners.
     */
    public void onFailed(ErrorMsg.EStatus errorStatus) {
        isFailed = true;
        endTime = SystemClock.elapsedRealtime();
        UploaderExtra uploaderExtra = getExtra();
        for (OnFileUploadListener listener : listeners) {
            listener.onFailed(uploaderExtra, errorStatus);
        }
        printAccessLog();
    }

    /**
     * Ignores negative indices. Marks the index done but leaves its sending bit set, unlike
     * markFragFinished. Reported progress is capped at fileLen: with fileLen 1000 and successLen
     * 1200, listeners get 1000.
     */
    public synchronized void onUploadProcess(int idx, int fragLength) {
        if (idx < 0) {
            return;
        }
        points.set(idx, true);
        UploaderExtra extra = getExtra();
        successLen += fragLength;

        for (OnFileUploadListener listener : listeners) {
            listener.onUploadProcess(extra, fileLen, successLen < fileLen ? successLen : fileLen); ////容错，可能调用异常使文件长度不准确
        }
    }

    /**
     * Moves an index from sending to done without touching successLen or notifying listeners.
     */
    public synchronized void markFragFinished(int idx) {
        if (idx < 0) {
            return;
        }
        points.set(idx, true);
        sendingPonits.set(idx, false);
    }

    public int getFileLen() {
        return fileLen;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public long getUip() {
        return uip;
    }

    public void setUip(long uip) {
        this.uip = uip;
    }

    public void resetFileLen() {
        this.fileLen = (int) new File(filePath).length();
    }

    /**
     * Returns null when the index starts at or past the end, when a partial last fragment is
     * reached on an uncommitted stream, or when fewer bytes are read than needed. For example,
     * with fileLen 2500 and fragSize 1000, idx 2 reads 500 bytes from offset 2000 and idx 3 gives
     * null.
     */
    private byte[] getFragBuf(int idx) throws IOException {
        int offset = fragSize * idx;
        int len = fragSize;

        if (offset >= fileLen) {
            return null;
        }
        if (offset + fragSize > fileLen) {
            if (isStreamming && !streamCommitted) {
                return null;
            } else {
                len = fileLen - offset;
            }
        }

        byte[] dst = new byte[len];
        // Opens a new handle for each fragment and closes it once the read returns.
        RandomAccessFile randomAccessFile = new RandomAccessFile(new File(filePath), "r");
        randomAccessFile.seek(offset);
        // Makes a single read call. A short count makes the method return null rather than partial
        // data.
        int readSize = randomAccessFile.read(dst);
        close(randomAccessFile);
        //如果读取长度不一致则文件存在异常，停止上传
        if (readSize != dst.length) {
            return null;
        }
        return dst;
    }

    private void close(RandomAccessFile randomAccessFile) {
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Scans from index 0, skips indices that are done or in flight, and returns the first free
     * fragment after marking it as sending. A null from getFragBuf ends the scan, so null means
     * either no fragment is free or the next one cannot be read yet. Because the method is
     * synchronized, two callers never get the same index.
     */
    public synchronized Frag getNextAvailableFrag() throws IOException {
        int i = 0;
        while (i * fragSize <= fileLen || (i - 1) * fragSize <= fileLen) {
            if (points.get(i) || sendingPonits.get(i)) {
                i++;
                continue;
            }

            Frag frag = new Frag();
            byte[] buf = getFragBuf(i);

            if (buf == null) {
                return null;
            }

            frag.idx = i;
            frag.fragBody = buf;

            sendingPonits.set(i, true);
            return frag;
        }

        return null;
    }

    /**
     * Feeds the whole file through CRC32 in 16 KB blocks and returns 0 on any exception.
     */
    public long getCrc32CheckSum() {
        InputStream fi = null;
        try {
            CRC32 crc32 = new CRC32();
            fi = new FileInputStream(filePath);
            byte[] buf = new byte[16384];
            int bytesRead = 0;
            while ((bytesRead = fi.read(buf)) > 0) {
                crc32.update(buf, 0, bytesRead);
            }
            fi.close();
            return crc32.getValue();
        } catch (Exception e) {
            return 0;
        } finally {
            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The fragment count is rounded up: fileLen 2500 with fragSize 1000 gives 3, and indices 0 to
     * 2 must all be done. A zero-length file has no fragments and counts as finished.
     */
    public boolean checkFileUploadFinished() {
        int fragNum = fileLen / fragSize;
        fragNum = fileLen % fragSize == 0 ? fragNum : fragNum + 1;

        for (int i = 0; i < fragNum; i++) {
            if (!points.get(i)) {
                return false;
            }
        }

        return true;
    }

    public String getUpId() {
        return upId;
    }

    public void setUpId(String upId) {
        this.upId = upId;
    }

    public void setFragSize(int fragSize) {
        this.fragSize = fragSize;
    }

    public int getFragSize() {
        return fragSize;
    }

    /**
     * Clears both the done and the sending sets, so the next scan starts again from index 0.
     * resetTimes counts how many times this has happened.
     */
    public synchronized void reset() {
        this.points.clear();
        this.sendingPonits.clear();
        resetTimes++;
    }

    public static class Frag {
        public int idx;
        public byte[] fragBody;
    }

    /**
     * Builds a new snapshot on each call. The enum constant name of mediaType is stored as the
     * mime type, and the done set is stored packed into a long.
     */
    public UploaderExtra getExtra() {
        UploaderExtra extra = new UploaderExtra();
        extra.setFilePath(filePath);
        extra.setMimeType(mediaType.toString());
        extra.setUip(uip);
        extra.setUpId(upId);
        extra.setMediaId(isMediaId);
        extra.setUpFrag(fragSize);
        extra.setPointsSet(pointsSnapshot());
        return extra;
    }

    /**
     * Restores fields from a saved extra. A null upId keeps the current id.
     */
    public void loadFromExtra(UploaderExtra extra) {
        uip = extra.getUip();
        if (extra.getUpId() != null) {
            upId = extra.getUpId();
        }
        isMediaId = extra.isMediaId();
        fragSize = extra.getUpFrag();
        isAvatar = extra.isAvatar();
        isHd = extra.isHd();
        isPrivate = extra.isPrivate();
        loadPonits(extra.getPointsSet());
    }

    private long pointsSnapshot() {
        return SwitchBits.toLong(this.points);
    }

    private void loadPonits(long pointsVal) {
        // A value of 0 or less means there are no checkpoints, and the current done set is left as
        // it is.
        if (pointsVal <= 0) {
            logger.debugFormat("[uploader] %s %s, no checkpoints", upId, fileName);
            return;
        }
        this.points = SwitchBits.toBitSet(pointsVal);
        logger.debugFormat("[uploader] %s %s, loadPonits finished", upId, fileName);
    }

    /**
     * Logs the time before preStartTime, the time after it and the total, all in milliseconds from
     * elapsedRealtime.
     */
    public void printAccessLog() {
        logger.infoFormat("", upId, fileName,
                fileLen, isFailed?1:0,
                (preStartTime - startTime),
                (endTime - preStartTime),
                (endTime - startTime));
    }
}

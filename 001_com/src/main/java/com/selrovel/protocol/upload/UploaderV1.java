/*
 * Uploads one file to a server in fragments over LWP requests. prepare asks for a task id,
 * fragment size and start index, and uploadFragRecursiveIfNeed sends the fragment at upIdx, then
 * chains itself from each reply until the rest fits in one fragment. commit then sends that last
 * fragment with a CRC32 of the whole file and collects the result URLs. The static uploadFile
 * builds an instance from an UploaderExtra, registers the file path in a shared map and starts
 * prepare. In streaming mode a FileObserver sends fragments as the file grows, and commitStreaming
 * lets the loop run to the end. Progress and outcome reach the caller through the wrapper from
 * setOnFileCallback, which reports a final outcome only while the path is still registered.
 */
package com.selrovel.protocol.upload;

import android.os.FileObserver;
import android.os.SystemClock;
import android.text.TextUtils;

import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.log.Loggers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

/**
 * Holds the upload state (task id, fragment index and size, uip) that every request header is
 * built from; reply callbacks update these fields, so they are volatile where both sides touch
 * them.
 */
public class UploaderV1 {

    /**
     * 上传文件开始
     */
    static final String UPLOAD_BEGIN = "/up/pre";

    /**
     * 上传文件接口
     */
    private static final String UPLOAD_EXECUTE = "/up/frag";

    /**
     * 上传文件结束接口
     */
    static final String UPLOAD_COMMIT = "/up/ci";

    /**
     * 上传文件中断接口
     */
    private static final String UPLOAD_ROLLBACK = "/up/abt";
    /**
     * 上传的时候初始化的id
     */
    private static final String UPLOAD_START_ID = "-1";

    /**
     * file's id
     */
    private static final String UPLOAD_ID = "upId";

    /**
     * 文件url
     */
    public static final String URI = "up-uri";

    /**
     * 缩略图url
     */
    public static final String THUMB = "up-thumb";

    /**
     * 高清图标记
     */
    public static final String HD = "up-hd";
    /**
     * mediaID
     */
    public static final String MEDIA_ID = "up-media";

    /**
     * UP_IP carries the numeric uip from the server and back to it, UP_REQUEST the request
     * descriptor, and UP_RESPONSE the server's reply descriptor parsed by UploadTools.
     */
    static String UP_IP = "uip";
    static String UP_REQUEST = "up-req";
    static String UP_RESPONSE = "up-resp";

    /**
     * Keyed by file path. uploadFile adds an entry and the first success or failure in
     * setOnFileCallback removes it, so a later outcome for the same path is only logged.
     */
    private static final Map<String, Boolean> uploaders = new ConcurrentHashMap<String, Boolean>();

    /**
     * Read only by the success log to report how long the upload took.
     */
    final long startTime = SystemClock.elapsedRealtime();

    private String uploadUrl = null;
    private File file = null;
    private final String fileName;
    private int fileLength = 0;
    private String mimeType = null;
    private MediaType mediaType = null;
    private volatile boolean isPrivate = false;
    private volatile boolean isStreamming = false;
    /**
     * False only for a stream not yet committed; while false, fragment replies stop chaining and a
     * partial last fragment is held back.
     */
    private volatile AtomicBoolean canRecursive = new AtomicBoolean(false);
    private volatile boolean isHd = false;
    private volatile boolean isAvatar = false;
    private volatile boolean isMediaId = false;
    /**
     * Stays "-1" until prepare's reply unless a resumed extra supplies an id; interrupt and
     * commitStreaming test for this value.
     */
    private volatile String upId = UPLOAD_START_ID;
    /**
     * Bytes per fragment; setUpFrag or a resumed extra replaces this default.
     */
    private volatile int upFrag = 100000;
    /**
     * Index of the next fragment to send, so its byte offset is upFrag * upIdx; replies from the
     * server set it.
     */
    private volatile int upIdx = -1;
    /**
     * Only sent back by setHead once positive.
     */
    private volatile long uip;
    private volatile boolean interrupted = false;
    private boolean wifiOnly = false;
    FileObserver observer = null;
    /**
     * In streaming mode keeps at most one fragment request in flight: set before sending, cleared
     * on every reply, on read errors, or when there is nothing to send.
     */
    AtomicBoolean askingOrNot = new AtomicBoolean(false);


    /**
     * Results handed to listeners: URI, THUMB and HD after commit, UPLOAD_ID after interrupt.
     */
    private final Map<String, String> resMapping = new HashMap<String, String>();
    private OnFileUploadListener uploadCallback = null;
    static Logger logger = Loggers.getLogger();

    /**
     * The server only sees "a." plus the real file's extension, and the media type is looked up
     * from that name; an unknown type throws IllegalArgumentException, which uploadFile reports as
     * UNKNOWN_ERROR.
     */
    public UploaderV1(String uploadUrl, File file, String mimeType,
                               boolean isStreamming) {
        this.uploadUrl = uploadUrl;
        this.file = file;
        String fext = UploadTools.getExtension(this.file.getName());
        fileName = "a." + fext;
        mediaType = UploadTools.getMediaType(fileName);
        if (mediaType == null)
            throw new IllegalArgumentException("Unsupported file: " + fileName);
        this.mimeType = mimeType;
        this.isStreamming = isStreamming;
        canRecursive.set(!this.isStreamming);
    }

    /**
     * Sends UPLOAD_BEGIN with the current upId and upIdx, which may come from a resumed extra. On
     * OK it stores the task id, fragment size and index from the server, then starts sending
     * fragments or starts watching the file. Other statuses go to UploadReply's default handling
     * with a fragment listener. Any exception while sending reports UNKNOWN_ERROR through
     * uploadCallback, so setOnFileCallback must run first, as uploadFile does.
     */
    public void prepare(final long timeout) {
        Request request = Request.newRequest(UPLOAD_BEGIN);
        String upReqHead = getUpRequestHead();
        String flags = getFlags(false);
        request.header(UP_REQUEST, upReqHead + (flags == null ? "" : ";" + flags));
        setHead(request);
        if (wifiOnly) request.attr(Attributes.WIFI_ONLY).set(true);
        try {
            fileLength = (int) file.length();
            LWP.ask(request, new UploadReply(getFragListener(timeout)) {
                @Override
                public void on(Response response) {
                    switch (response.status()) {
                        case OK: {
                            UpResponse upResponse = UploadTools.parseResponse(
                                    response.header(UP_RESPONSE), response.payload());
                            upId = upResponse.getTaskId();
                            setUpFrag(upResponse.getUpFrag());
                            upIdx = upResponse.getUpIdx();
                            // uip keeps its previous value when the reply has no UP_IP header.
                            String uipHeader = response.header(UP_IP);
                            if (uipHeader != null)
                                uip = Long.valueOf(uipHeader);
                            // A stream committed while prepare was pending already has
                            // canRecursive set, so it sends fragments at once instead of watching
                            // the file.
                            if (!isStreamming || canRecursive.get()) {
                                uploadFragRecursiveIfNeed(timeout, getFragListener(timeout));
                            } else {
                                uploadStreamFile(timeout, file.getAbsolutePath());
                            }
                            break;
                        }
                        default:
                            super.on(response);
                    }
                }
            });
        } catch (Exception e) {
            uploadCallback.onFailed(getExtra(), ErrorMsg.UNKNOWN_ERROR);
            logger.errorThrowable("[upload] prepare occur error", e);
        }
    }

    /**
     * Caps the fragment count near ten for large files: file 2,000,000 bytes with server size
     * 100,000 gives 20 > 10, so upFrag = 200,000, then capped to 50,000. A 500,000-byte file gives
     * 5, so the server's 100,000 is kept. Integer division means 1,099,999 / 100,000 = 10 still
     * keeps the server value.
     */
    private void setUpFrag(int fromServer) {
        if (file.length() / fromServer > 10L) {
            upFrag = (int) (file.length() / 10L);
            if (upFrag > 50000) {
                upFrag = 50000;
            }
        } else {
            upFrag = fromServer;
        }
    }

    /**
     * Sends the fragment at upIdx as the last one, together with flags, the checksum and the
     * extension. If the reply carries a different task id, the server has opened a new task and
     * fragments resume from its index. Otherwise the result URLs are stored and listener.onSuccess
     * runs. An interrupted upload fails with CLIENT_INTERRUPT before any request.
     */
    public void commit(final long timeout, final UploaderV1.OnCommitListener listener) {
        if (interrupted) {
            listener.onFailed(ErrorMsg.CLIENT_INTERRUPT);
            return;
        }
        Request request = Request.newRequest(UPLOAD_COMMIT);
        String upReqHead = getUpRequestHead();
        String flags = getFlags(true);
        String crc32 = getCheckSum();
        // Header shape: "<upId>;<upIdx>;<media value>[;flag=...];crc32=<n>", with ";fext=<ext>"
        // added next; getFlags(true) returns null when no flag is set, so that part is then left
        // out.
        StringBuilder builder = new StringBuilder(upReqHead + (flags == null ? "" : ";" + flags) + ";" + crc32);
        String ext = UploadTools.getExtension(fileName);
        if (ext != null) {
            builder.append(";fext=").append(ext);
        }
        request.header(UP_REQUEST, builder.toString());
        setHead(request);
        byte[] dst;
        try {
            dst = getFragBuf(upIdx);
        } catch (IOException e) {
            listener.onFailed(ErrorMsg.UNKNOWN_ERROR);
            logger.errorThrowable("[upload] commit get frag occur error", e);
            return;
        }
        // getFragBuf gives null when upIdx is already past the end or the read came up short, and
        // commit is then sent without a payload.
        if (dst != null)
            request.payload(dst);
        LWP.ask(request, new UploadReply(listener) {

            public void processOk(final Response response) throws IOException {
                String upResp = response.header(UP_RESPONSE);
                UpResponse upResponse = UploadTools.parseResponse(upResp, response.payload());
                String progressUpId = upResponse.getTaskId();
                if (!upId.equals(progressUpId)) {//progressUpId is new id
                    upId = progressUpId;
                    upIdx = upResponse.getUpIdx();
                    //continue loop
                    String uipHeader = response.header(UP_IP);
                    if (uipHeader != null)
                        uip = Long.valueOf(uipHeader);
                    uploadFragRecursiveIfNeed(timeout, getFragListener(timeout));
                } else {
                    if (upResponse.getUrl1() != null)
                        resMapping.put(URI, upResponse.getUrl1());
                    if (upResponse.getUrl2() != null)
                        resMapping.put(THUMB, upResponse.getUrl2());
                    if (upResponse.getHd() != null)
                        resMapping.put(HD, upResponse.getHd());
                    // A media id replaces any URI and THUMB values with the same id.
                    if (upResponse.getMediaId() != null) {
                        resMapping.put(URI, upResponse.getMediaId());
                        resMapping.put(THUMB, upResponse.getMediaId());
                    }
                    callback.onSuccess();
                }
            }

            @Override
            public void on(final Response response) {
                switch (response.status()) {
                    case OK:
                        try {
                            processOk(response);
                        } catch (IOException e) {
                            logger.errorThrowable("[upload] commit process response occur error", e);
                            listener.onFailed(ErrorMsg.FILE_READ_ERROR);
                        }
                        break;
                    default: {
                        // Runs before listener.onFailed, so the extra reported with this failure
                        // carries index 0.
                        upIdx = 0;
                        logger.error("[upload] commit response code " + response.status().code);
                        listener.onFailed(ErrorMsg.UPLOAD_SERVER_ERROR);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Only the first call acts, because of the compareAndSet. It swaps in the given listener for
     * the rest of the upload, stops the file observer so writes no longer trigger sends, and marks
     * the stream as complete so partial last fragments and commit are allowed.
     */
    public void commitStreaming(final long timeout, final Uploader.OnFileUploadListener listener) {
        logger.debug("[Upload] commit streaming: " + file.getName());
        if (canRecursive.compareAndSet(false, true)) {
            setOnFileCallback(listener);//reset callback
            if (observer != null) {
                observer.stopWatching();
                observer = null;
            }
            // A prepare still waiting for its task id sends the fragments itself once answered,
            // since canRecursive is now set; otherwise continue sending fragments from the
            // current index.
            if (!UPLOAD_START_ID.equalsIgnoreCase(upId)) {
                uploadFragRecursiveIfNeed(timeout, getFragListener(timeout));
            }
        }
    }


    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    /**
     * The flag makes any later fragment send or commit fail with CLIENT_INTERRUPT. Once a task id
     * exists, a rollback request is sent and its OK reply returns resMapping with UPLOAD_ID set to
     * the current id.
     */
    public void interrupt(OnInterruptListener callback) {
        interrupted = true;
        // Nothing to roll back before prepare has obtained a task id; its answer then fails the
        // upload as interrupted.
        if (UPLOAD_START_ID.equals(upId)) {
            resMapping.put(UPLOAD_ID, upId);
            callback.onSuccess(resMapping);
            return;
        }
        Request request = Request.newRequest(UPLOAD_ROLLBACK);
        String upReqHead = getUpRequestHead();
        request.header(UP_REQUEST, upReqHead);
        setHead(request);
        LWP.ask(request, new UploadReply(callback) {

            public void processOk(final Response response) throws IOException {
                resMapping.put(UPLOAD_ID, upId);
                ((OnInterruptListener) callback).onSuccess(resMapping);
            }

            @Override
            public void on(final Response response) {
                switch (response.status()) {
                    case OK:
                        try {
                            processOk(response);
                        } catch (IOException e) {
                            logger.errorThrowable("[upload] interrupt process response occur error", e);
                            callback.onFailed(ErrorMsg.FILE_READ_ERROR);
                        }
                        break;
                    default:
                        logger.error("[upload] interrupt response code " + response.status().code);
                        callback.onFailed(ErrorMsg.UPLOAD_SERVER_ERROR);
                        break;
                }
            }
        });
    }

    /**
     * Reads the fragment at idx, using a fresh file length because a stream may have grown.
     * Example: length 120,000 and upFrag 50,000: idx 2 gives offset 100,000 and len 20,000, and
     * idx 3 gives null. An uncommitted stream also gets null for a partial tail, and so does a
     * read shorter than the buffer.
     */
    private byte[] getFragBuf(int idx) throws IOException {
        int fileLength = (int) file.length();
        int offset = upFrag * idx;
        int len = upFrag;
        if (offset >= fileLength) return null;
        if (offset + upFrag > fileLength) {
            if (isStreamming && !canRecursive.get())
                return null;
            len = fileLength - offset;
        }
        byte[] dst = new byte[len];
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        randomAccessFile.seek(offset);
        int readSize = randomAccessFile.read(dst);
        close(randomAccessFile);
        if (readSize != dst.length) {
            return null;
        }
        return dst;
    }

    /**
     * Sends the fragment at upIdx. Each OK reply updates the index, reports progress, and then
     * either commits when the rest fits in one fragment or calls this method again for the next
     * fragment. The streaming guard drops a call while another request is in flight; non-streaming
     * uploads are chained strictly by replies, so they skip it.
     */
    public void uploadFragRecursiveIfNeed(final long timeout, final UploaderV1.OnUploadFragListener listener) {
        if (interrupted) {
            listener.onFailed(ErrorMsg.CLIENT_INTERRUPT);
            return;
        }
        if (isStreamming && !askingOrNot.compareAndSet(false, true))
            return;
        byte[] dst;
        try {
            dst = getFragBuf(upIdx);
        } catch (IOException e) {
            listener.onFailed(ErrorMsg.UNKNOWN_ERROR);
            askingOrNot.compareAndSet(true, false);
            return;
        }
        if (dst != null) {
            // End offset of this fragment: upFrag 50,000, upIdx 2 and a 20,000-byte buffer give
            // 120,000.
            final int offset = (upFrag * upIdx) + dst.length;
            Request request = Request.newRequest(UPLOAD_EXECUTE);
            request.payload(dst);
            String upReqHead = getUpRequestHead();
            String flags = getFlags(false);
            request.header(UP_REQUEST, upReqHead + (flags == null ? "" : ";" + flags));
            setHead(request);
            logger.debug("[Upload] send frag " + upReqHead);
            LWP.ask(request, new UploadReply(listener) {

                public void processOk(final Response response) throws IOException {
                    String upResp = response.header(UP_RESPONSE);
                    UpResponse upResponse = UploadTools.parseResponse(upResp, response.payload());
                    String progressUpId = upResponse.getTaskId();
                    fileLength = (int) file.length();
                    upIdx = upResponse.getUpIdx();
                    int curOffset = offset;
                    // A new task id means the server restarted the task, so progress is taken from
                    // its returned index rather than from this fragment.
                    if (!upId.equals(progressUpId)) {//new upload
                        upId = progressUpId;
                        String uipHeader = response.header(UP_IP);
                        if (uipHeader != null)
                            uip = Long.valueOf(uipHeader);
                        curOffset = upIdx * upFrag;
                    }
                    listener.onUploadProcess(fileLength, curOffset);
                    askingOrNot.compareAndSet(true, false);
                    // An uncommitted stream stops after reporting progress; the next MODIFY event
                    // or commitStreaming sends the next fragment.
                    if (!canRecursive.get()) return;
                    // Example: length 120,000, upFrag 50,000, offset 100,000 leaves 20,000, so
                    // commit sends the fragment at the returned index as the last one. A remainder
                    // of 0 also commits, with no payload.
                    if ((fileLength - curOffset) <= upFrag) {//over
                        commit(timeout, new UploaderV1.OnCommitListener() {

                            @Override
                            public void onSuccess() {
                                uploadCallback.onSuccess(resMapping);
                            }

                            @Override
                            public void onFailed(ErrorMsg.EStatus message) {
                                logger.error("[upload] commit failed");
                                uploadCallback.onFailed(getExtra(), message);
                            }
                        });// notify server upload finished
                    } else {
                        uploadFragRecursiveIfNeed(timeout, getFragListener(timeout));
                    }
                }

                @Override
                public void on(final Response response) {
                    switch (response.status()) {
                        case OK:
                            try {
                                processOk(response);
                            } catch (IOException e) {
                                e.printStackTrace();
                                callback.onFailed(ErrorMsg.FILE_READ_ERROR);
                                askingOrNot.compareAndSet(true, false);
                            }
                            break;
                        default: {
                            callback.onFailed(ErrorMsg.UNKNOWN_ERROR);
                            askingOrNot.compareAndSet(true, false);
                            break;
                        }
                    }
                }
            });
        } else {
            // Nothing to send yet; a stream waits for the next file event.
            askingOrNot.compareAndSet(true, false);
        }
    }

    /**
     * Each callback reads uploadCallback when it fires, so a listener swapped in by
     * commitStreaming also receives results for requests already in flight.
     */
    protected OnUploadFragListener getFragListener(final long timeout) {
        return new OnUploadFragListener() {


            @Override
            public void onUploadProcess(int total, int offset) {
                uploadCallback.onUploadProcess(getExtra(), total, offset);
            }

            @Override
            public void onSuccess() {
                uploadCallback.onSuccess(resMapping);
            }

            @Override
            public void onFailed(ErrorMsg.EStatus message) {
                uploadCallback.onFailed(getExtra(), message);
            }
        };
    }

    /**
     * Snapshot of the resume state; uploadFile reads these same fields back to continue an upload.
     */
    public UploaderExtra getExtra() {
        UploaderExtra extra = new UploaderExtra();
        extra.setFilePath(file.getPath());
        extra.setMimeType(mimeType);
        extra.setUip(uip);
        extra.setUpId(upId);
        extra.setUpIdx(upIdx);
        extra.setMediaId(isMediaId);
        extra.setUpFrag(upFrag);
        return extra;
    }

    /**
     * Every MODIFY event of the watched file tries to send the next fragment; askingOrNot keeps
     * these tries from overlapping, and other events are ignored.
     */
    private void uploadStreamFile(final long timeout, String file) {
        observer = new FileObserver(file) {
            @Override
            public void onEvent(int event, String path) {
                switch (event) {
                    case FileObserver.MODIFY:
                        uploadFragRecursiveIfNeed(timeout, getFragListener(timeout));
                        break;
                    default:
                }
            }
        };
        observer.startWatching();
    }

    /**
     * Errors from closing are ignored.
     */
    public void close(RandomAccessFile randomAccessFile) {
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads the whole file in 16 KiB chunks; any exception makes the result 0, which is then sent
     * as the checksum.
     */
    private long crc32() {
        InputStream fileInput = null;
        try {
            CRC32 crc32 = new CRC32();
            fileInput = new FileInputStream(file);
            byte[] buf = new byte[16384];
            int bytesRead;
            while ((bytesRead = fileInput.read(buf)) > 0) {
                crc32.update(buf, 0, bytesRead);
            }
            fileInput.close();
            return crc32.getValue();
        } catch (Exception e) {
            return 0;
        } finally {
            if (fileInput != null)
                try {
                    fileInput.close();
                } catch (IOException e) {
                }
        }
    }


    /**
     * Every request gets the same extras: the uip once known, and the SLAVER attribute for
     * non-streaming uploads.
     */
    private void setHead(Request request) {
        if (uip > 0)
            request.header(UP_IP, String.valueOf(uip));
        if (!isStreamming)
            request.attr(Attributes.SLAVER).set(true);
    }

    /**
     * Wraps the caller's listener so success and failure are forwarded only if this path is still
     * in uploaders; removal makes the first outcome win and later ones are only logged. Progress
     * is always forwarded.
     */
    public void setOnFileCallback(final Uploader.OnFileUploadListener listener) {
        uploadCallback = new OnFileUploadListener() {
            @Override
            public void onSuccess(final Map<String, String> resMapping) {
                Boolean ok = uploaders.remove(file.getPath());
                if (ok == null) {
                    logger.warnFormat("[Upload] upload remove listener failed, %s", file.getPath());
                } else {
                    listener.onSuccess(resMapping);
                    long endTime = SystemClock.elapsedRealtime();
                    logger.infoFormat("[Upload] upload %s %s used %s ms",
                            fileLength, file.getName(), endTime - startTime);
                }
            }

            @Override
            public void onFailed(UploaderExtra extra, ErrorMsg.EStatus message) {
                // A failed stream stops watching its file, so later writes start no more requests.
                if (observer != null) {
                    observer.stopWatching();
                    observer = null;
                }
                Boolean ok = uploaders.remove(file.getPath());
                if (ok != null) {
                    listener.onFailed(extra, message);
                    logger.warnFormat("[Upload] %s, failed, %s", file.getName(), message);
                } else {
                    logger.warnFormat("[Upload] %s, already remove, %s", file.getName(), message);
                }
            }

            @Override
            public void onUploadProcess(UploaderExtra extra, int total, int offset) {
                listener.onUploadProcess(extra, total, offset);
                logger.debug(String.format("[Upload] uploading %s with %s/%s",
                        file.getName(), offset, total));
            }
        };
    }

    /**
     * Checks the extra, then builds an uploader and applies the flags and resume state from it.
     * Streaming uploads may start with an empty file. The path is registered before prepare so the
     * first callbacks find it. Every early failure reports through the listener and returns null.
     */
    public static UploaderV1 uploadFile(String uploadUrl, final long timeout,
                                        boolean isStreaming, final UploaderExtra extra,
                                        final Uploader.OnFileUploadListener listener, boolean wifiOnly) {
        if (extra == null || TextUtils.isEmpty(extra.getFilePath())) {
            listener.onFailed(extra, ErrorMsg.UPLOAD_PARAMETER_EMPTY);
            logger.error("[Upload] Upload file parameters empty");
            return null;
        }
        File file = new File(extra.getFilePath());
        // A missing file and an empty non-streaming file are both reported as FILE_SIZE_ZERO.
        if (!(file.exists()) || (!isStreaming && file.length() == 0)) {
            listener.onFailed(extra, ErrorMsg.FILE_SIZE_ZERO);
            logger.error("[Upload] Upload file not exist or length zero: "
                    + extra.getFilePath());
            return null;
        }
        UploaderV1 uploader = null;
        try {
            uploader = new UploaderV1(uploadUrl, file, extra.getMimeType(), isStreaming);
        } catch (Throwable t) {
            listener.onFailed(extra, ErrorMsg.UNKNOWN_ERROR);
            logger.errorThrowable("[Upload] Upload file occur unknown error", t);
            return null;
        }
        if (extra.isAvatar()) {
            uploader.isAvatar = true;
        }
        if (extra.isHd()) {
            uploader.isHd = true;
        }
        if (extra.isPrivate()) {
            uploader.isPrivate = true;
        }
        if (extra.isMediaId()) {
            uploader.isMediaId = true;
        }
        uploader.wifiOnly = wifiOnly;
        if (extra.getUpId() != null)
            uploader.upId = extra.getUpId();
        // Resumes only from a saved index above 0; a saved index with no positive fragment size
        // restarts at 0, since offsets are upFrag * upIdx and depend on the old size.
        if (extra.getUpIdx() > 0) {
            uploader.upIdx = extra.getUpIdx();
            int prevFrag = extra.getUpFrag();
            if (prevFrag <= 0) {
                uploader.upIdx = 0;//first
            } else {
                uploader.upFrag = prevFrag;
            }
        }
        if (extra.getUip() > 0)
            uploader.uip = extra.getUip();
        uploaders.put(file.getPath(), true);
        uploader.setOnFileCallback(listener);
        uploader.prepare(timeout);
        return uploader;
    }

    /**
     * Before prepare's reply on a fresh upload this reads "-1;-1;" followed by the media value.
     */
    String getUpRequestHead() {
        return upId + ";" + upIdx + ";" + mediaType.getValue();
    }

    /**
     * For non-commit requests, returns "flag=stm" for streams and otherwise an empty string, which
     * callers still append after ";". For commit, joins the set flags with "&" and drops the
     * trailing one, so hd plus streaming gives "flag=hd&stm"; it returns null when none is set.
     */
    String getFlags(boolean isCommitted) {
        if (!isCommitted) {
            return isStreamming ? "flag=stm" : "";
        }
        StringBuilder flags = null;
        if (isAvatar || isHd || isMediaId || isPrivate || isStreamming) {
            flags = new StringBuilder();
            flags.append("flag=");
            if (isAvatar) {
                flags.append("ava&"); //avatar
            }
            if (isHd) {
                flags.append("hd&");
            }
            if (isMediaId) {
                flags.append("mi&");
            }
            if (isPrivate) {
                flags.append("pri&");
            }
            if (isStreamming) {
                flags.append("stm&");
            }
        }
        return flags == null ? null : flags.toString().substring(0, flags.length() - 1);
    }

    private String getCheckSum() {
        return "crc32=" + crc32();
    }

    /**
     * Result of commit; success needs no data because the values land in resMapping.
     */
    public static interface OnCommitListener extends UploadListener {
    }

    public static interface OnBeginListener extends UploadListener {
    }

    /**
     * Adds progress as total file length and bytes uploaded so far.
     */
    public static interface OnUploadFragListener extends UploadListener {
        void onUploadProcess(int total, int offset);
    }

    /**
     * Success of interrupt, carrying resMapping with UPLOAD_ID.
     */
    public static interface OnInterruptListener extends UploadListener {
        void onSuccess(Map<String, String> resMapping);
    }

    /**
     * Base callback: one success or one failure with an ErrorMsg status.
     */
    public static interface UploadListener {
        void onSuccess();

        void onFailed(ErrorMsg.EStatus message);
    }
}

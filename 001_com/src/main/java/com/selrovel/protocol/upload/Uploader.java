/*
 * Routes file uploads to one of two backends and returns a handle used later to finish streaming
 * uploads. uploadFile picks the backend from Config.uploaderVersion: version 1 delegates to
 * UploaderV1, and any other value validates the file and queues an UpFileItem on the UploadManager
 * singleton. The returned Uploader wraps either the UploaderV1 or the UpFileItem, and its v1 flag
 * decides which one commitStreaming drives. A streaming upload is started with stream=true and
 * finished by a later commitStreaming call on the same handle.
 */
package com.selrovel.protocol.upload;

import android.os.SystemClock;
import android.text.TextUtils;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.log.LogUploader;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.log.Loggers;
import com.selrovel.protocol.log.PerfLogger;

import java.io.File;
import java.util.Map;

public class Uploader {
    /**
     * Set only for handles built by the V1 entry points; stays null for V2 handles.
     */
    private UploaderV1 uploaderV1;
    static Logger logger = Loggers.getLogger();

    /**
     * Callback contract handed to both backends; onUploadProcess reports the total size and the
     * number of bytes uploaded so far.
     */
    public interface OnFileUploadListener {

        void onSuccess(Map<String, String> resUrls);

        void onFailed(UploaderExtra extra, ErrorMsg.EStatus status);

        void onUploadProcess(UploaderExtra extra, int total, int uploadedBytes);

    }

    /**
     * Synchronized on Uploader.class, so concurrent callers choose a backend and enqueue one at a
     * time. Returns null when V2 validation fails, after the listener has already received
     * onFailed.
     */
    public static synchronized Uploader uploadFile(String url, long timeOutMillis, boolean stream, UploaderExtra extra, OnFileUploadListener listener) {
        // version 1 selects the legacy uploader
        if(Config.uploaderVersion == 1){
            return  uploadFileV1(url, timeOutMillis, stream, extra, listener);
        }else{
            return uploadFileV2(url, timeOutMillis, stream, extra, listener);
        }
    }

    /**
     * 上传文件到协议服务器
     *
     * @param url
     *          HTTP upload path
     * @param timeOutMillis
     *          Long connection upload Timeout time.
     * @param stream
     *          Is it a streaming attachment, if it is true, the file length = 0 is allowed; the file length can be increased with time
     * @param listener
     * @return
     *      Uploader for committing a streaming upload
     */
    public static Uploader uploadFileV1(String url, long timeOutMillis, boolean stream, UploaderExtra extra, OnFileUploadListener listener){
        // The final false is the wifiOnly argument; uploadFileWifiOnly is the only entry here that
        // passes a caller value for it.
        UploaderV1 uploader = UploaderV1.uploadFile(url, timeOutMillis, stream, extra, listener, false);
        return new Uploader(null,uploader,true);
    }

    /**
     * Always takes the V1 path whatever Config says, passing a null url and a zero timeout.
     */
    public static Uploader uploadFileWifiOnly(boolean stream, UploaderExtra extra, OnFileUploadListener listener, boolean wifiOnly){
        UploaderV1 uploader = UploaderV1.uploadFile(null, 0, stream, extra, listener,wifiOnly);
        return new Uploader(null, uploader, true);
    }

    /**
     * Runs three checks in order (extra and path present, file usable, media type known). Each
     * failure calls listener.onFailed synchronously and then returns null, so the listener must be
     * non-null here.
     */
    private static Uploader uploadFileV2(String url, long timeOutMillis, boolean stream, UploaderExtra extra, OnFileUploadListener listener){
        // Captured before validation, so the elapsed times reported later also include validation
        // and time spent queued.
        final long start = SystemClock.elapsedRealtime();
        if (extra == null || TextUtils.isEmpty(extra.getFilePath())) {
            listener.onFailed(extra, ErrorMsg.UPLOAD_PARAMETER_EMPTY);
            logger.error("[uploader] Upload file parameters empty");
            return null;
        }

        final File file = new File(extra.getFilePath());
        // With stream=true, an existing 0-byte file passes because streaming files may grow later.
        // With stream=false, the same file fails with FILE_SIZE_ZERO. A missing file fails in both
        // cases.
        if (!file.exists() || (!stream && (file.length() == 0))) {

            listener.onFailed(extra, ErrorMsg.FILE_SIZE_ZERO);
            logger.error("[uploader] Upload file not exist or length zero: " + extra.getFilePath());
            return null;
        }
        String filePath = extra.getFilePath();
        // The media type is derived from the path; null means the format is unsupported.
        final MediaType mediaType = UploadTools.getMediaType(filePath);
        if (mediaType == null) {
            listener.onFailed(extra, ErrorMsg.UNSUPPORT_FILE_FORMAT);
            logger.error("[uploader] Upload file type not supported: " + filePath);
            return null;
        }
        UploadManager uploadManager = UploadManager.getInstance();
        UpFileItem upFileItem = new UpFileItem(filePath, mediaType);
        upFileItem.loadFromExtra(extra);
        // Set after loadFromExtra so these two values come from this call's arguments.
        upFileItem.isStreamming = stream;
        upFileItem.isWebpToJpg = extra.isWebpToJpg();
        // Wraps the caller's listener to add timing logs and perf records before forwarding each
        // event.
        upFileItem.addOnFileUploadListener(new com.selrovel.protocol.upload.OnFileUploadListener() {
            @Override
            public void onSuccess(Map<String, String> resMapping) {
                long elapsed = SystemClock.elapsedRealtime() - start;
                // Read when the callback fires, so a streaming file reports its size at
                // completion, not at start.
                long contentLen = file.length();
                logger.error("[uploader] onSuccess, file " + file.getName() + ", size " + contentLen + ", elapse " + elapsed);
                PerfLogger.logUploadPerf(mediaType.getValue(), contentLen,elapsed,true);
                listener.onSuccess(resMapping);
            }

            @Override
            public void onFailed(UploaderExtra extra, ErrorMsg.EStatus errorStatus) {
                long elapsed = SystemClock.elapsedRealtime() - start;
                long contentLen = file.length();
                logger.error("[uploader] onFailed, file " + file.getName() + ", size " + contentLen + ", elapse " + elapsed);
                logger.error("[uploader] onFailed " + errorStatus.toString() + "," + errorStatus.reason());
                PerfLogger.logUploadPerf(mediaType.getValue(), contentLen,elapsed,false);
                // Failures are also sent as a UDP report, in addition to the local log and perf
                // entry.
                LogUploader.sendUdpReport("Uploader", errorStatus.toString() + "," + errorStatus.reason());
                listener.onFailed(extra, errorStatus);
            }

            @Override
            public void onUploadProcess(UploaderExtra extra, int total, int offset) {
                listener.onUploadProcess(extra,total,offset);
            }
        });

        // The item is queued here, and the upload proceeds inside UploadManager.
        uploadManager.addUpFileItem(upFileItem);
        logger.info("[uploader] uploadFile " + filePath);
        return new Uploader(upFileItem,null,false);
    }

    private UpFileItem upFileItem;
    private boolean v1;

    public Uploader(UpFileItem upFileItem,UploaderV1 uploaderV1, boolean v1) {
        this.upFileItem = upFileItem;
        this.v1 = v1;
        this.uploaderV1 = uploaderV1;
    }

    public void commitStreaming(long timeOutMillis, OnFileUploadListener listener) {
        if(v1){
            uploaderV1.commitStreaming(timeOutMillis, listener);
        }else{
            commitStreammingV2(timeOutMillis, listener);
        }
    }

    /**
     * Assumes a V2 handle, since upFileItem is set only by uploadFileV2.
     */
    private void commitStreammingV2(long timeOutMillis, OnFileUploadListener listener) {
        logger.infoFormat("[uploader] commitStreaming %s", upFileItem.getFileName());
        UploadManager uploadManager = UploadManager.getInstance();

        // This wrapper only logs and forwards; unlike the start-time wrapper, it records no perf
        // data or UDP reports.
        upFileItem.updateUploadListener(new com.selrovel.protocol.upload.OnFileUploadListener() {
            @Override
            public void onSuccess(Map<String, String> resMapping) {
                logger.error("[uploader] stream onSuccess, file " + upFileItem.getFileName() + ", size " + upFileItem.getFileLen());
                listener.onSuccess(resMapping);
            }

            @Override
            public void onFailed(UploaderExtra extra, ErrorMsg.EStatus errorStatus) {
                logger.error("[uploader] stream onFailed, file " + upFileItem.getFileName() + ", size " + upFileItem.getFileLen());
                listener.onFailed(extra, errorStatus);
            }

            @Override
            public void onUploadProcess(UploaderExtra extra, int total, int uploadedBytes) {
                listener.onUploadProcess(extra,total,uploadedBytes);
            }
        });

        // The listener is updated before the commit, so callbacks triggered by the commit reach
        // the new wrapper.
        uploadManager.commitUploadStream(upFileItem);

    }

    /**
     * Writes straight to upFileItem, which is non-null only on handles returned by uploadFileV2.
     */
    public void setPrivate(boolean isPrivate){
        upFileItem.isPrivate = isPrivate;
    }
}

/*
 * Moves one upload item through a chain of asynchronous requests. addUpFileItem sends a begin
 * request, and its reply goes to start, which takes the server's task id, fragment size and resume
 * index, then calls sendNext. Each fragment reply calls sendNext again until no fragment is left,
 * and then the item is committed once, guarded by fileCommitted. Any reply whose task id differs
 * from the item's sends control back to start. Failures from every stage go through the listener
 * built by failer.
 */
package com.selrovel.protocol.upload;

import android.os.SystemClock;

import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.log.Loggers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the version 2 uploads (Config.uploaderVersion other than 1) over the connection: an item is
 * prepared, its fragments go up one at a time, and it is committed once the server holds all of
 * them and, for a stream, once the stream is committed. The URIs and header names that
 * upload/Constants leaves blank are UploaderV1's.
 */
public class UploadManager {

    static Logger logger = Loggers.getLogger();

    private static final UploadManager INSTANCE = new UploadManager();

    public static UploadManager getInstance() {
        return INSTANCE;
    }

    /**
     * preStartTime uses elapsedRealtime, so wall-clock changes do not affect it. The begin header
     * carries -1 where fragments carry their index: upId "abc", media value 1, streaming gives
     * "abc;-1;1;flag=stm", and the non-streaming form ends with a bare ";".
     */
    public void addUpFileItem(final UpFileItem item) {
        item.preStartTime = SystemClock.elapsedRealtime();
        Request request = Request.newRequest(UploaderV1.UPLOAD_BEGIN);
        request.header(Constants.UP_REQUEST, item.getUpId() + ";-1;" + item.getMediaType().getValue() + ";"
                + (item.isStreamming ? "flag=stm" : ""));
        ask(item, request, new UploadReply(failer(item)) {
            public void processOk(Response response) {
                start(item, response);
            }
        });
    }

    /**
     * The fragments held back while the file grew go up now, then the commit.
     */
    public void commitUploadStream(UpFileItem item) {
        // The flag is set before prepareReady is checked. If start has not run yet, its own
        // sendNext will see the flag. If start has already run, this call restarts the chain that
        // stopped on an empty fragment.
        item.streamCommitted = true;
        if (item.prepareReady.get()) {
            sendNext(item);
        }
    }

    /**
     * Takes the server's task, fragment size and the index it resumes from, then sends.
     */
    private void start(UpFileItem item, Response response) {
        UpResponse upResponse = UploadTools.parseResponse(response.header(Constants.UP_RESPONSE), response.payload());
        // The item is reset only when it already held a real task id (not UPLOAD_START_ID) and the
        // server names a different one; the new id is taken right after.
        if (!Constants.UPLOAD_START_ID.equals(item.getUpId()) && !item.getUpId().equals(upResponse.getTaskId())) {
            item.reset();
        }
        item.setUpId(upResponse.getTaskId());
        item.setFragSize(upResponse.getUpFrag());
        // When present, UP_IP must be a decimal number, or Long.valueOf throws
        // NumberFormatException; ask then echoes the stored value on every later request.
        String uip = response.header(UploaderV1.UP_IP);
        if (uip != null) {
            item.setUip(Long.valueOf(uip));
        }
        // Fragments below the server's upIdx count as done, so upIdx 3 marks 0, 1 and 2 finished
        // before the first send.
        for (int i = 0; i < upResponse.getUpIdx(); i++) {
            item.markFragFinished(i);
        }
        // Tells commitUploadStream that the task exists and that sending may start.
        item.prepareReady.set(true);
        sendNext(item);
    }

    private void sendNext(final UpFileItem item) {
        // A failed item sends nothing more, which also ends the reply chain.
        if (item.isFailed) {
            return;
        }
        // A streaming file can grow between fragments, so the item's length is reset before each
        // pick.
        if (item.isStreamming) {
            item.resetFileLen();
        }
        final UpFileItem.Frag frag;
        try {
            frag = item.getNextAvailableFrag();
        } catch (IOException e) {
            item.onFailed(ErrorMsg.FILE_READ_ERROR);
            return;
        }
        // With no fragment left, a plain file commits once every fragment is finished, while a
        // stream also waits for commitUploadStream. compareAndSet lets only one caller send the
        // commit when a fragment reply and commitUploadStream arrive together.
        if (frag == null) {
            if ((!item.isStreamming || item.streamCommitted) && item.checkFileUploadFinished()
                    && item.fileCommitted.compareAndSet(false, true)) {
                commit(item);
            }
            return;
        }
        Request request = Request.newRequest(Constants.UPLOAD_EXECUTE);
        request.payload(frag.fragBody);
        // Example: task "t1", fragment 4, media value 2, not streaming gives "t1;4;2;".
        request.header(Constants.UP_REQUEST, item.getUpId() + ";" + frag.idx + ";" + item.getMediaType().getValue() + ";"
                + (item.isStreamming ? "flag=stm" : ""));
        ask(item, request, new UploadReply(failer(item)) {
            public void processOk(Response response) {
                UpResponse upResponse = UploadTools.parseResponse(response.header(Constants.UP_RESPONSE), response.payload());
                // start receives this reply as if it answered a begin request: it takes the new id
                // and resume index and sends again.
                if (!item.getUpId().equals(upResponse.getTaskId())) {
                    start(item, response);
                    return;
                }
                // The fragment is marked, and its byte count reported, only after the server
                // accepts it.
                item.markFragFinished(frag.idx);
                item.onUploadProcess(frag.idx, frag.fragBody.length);
                sendNext(item);
            }
        });
    }

    private void commit(final UpFileItem item) {
        // Ceiling division: a fileLen of 10000 with a fragSize of 4096 gives (10000+4095)/4096 = 3
        // fragments.
        int fragNum = (item.getFileLen() + item.getFragSize() - 1) / item.getFragSize();
        StringBuilder head = new StringBuilder(item.getUpId() + ";" + fragNum + ";" + item.getMediaType().getValue());
        // Each set flag adds a name plus "&", and the last "&" is cut, so an avatar HD item gets
        // ";flag=ava&hd".
        String flags = (item.isAvatar ? "ava&" : "") + (item.isHd ? "hd&" : "") + (item.isMediaId ? "mi&" : "")
                + (item.isPrivate ? "pri&" : "") + (item.isStreamming ? "stm&" : "");
        if (flags.length() > 0) {
            head.append(";flag=").append(flags, 0, flags.length() - 1);
        }
        head.append(";crc32=").append(item.getCrc32CheckSum());
        // fext is left out when the file name has no extension.
        String ext = UploadTools.getExtension(item.getFileName());
        if (ext != null) {
            head.append(";fext=").append(ext);
        }
        Request request = Request.newRequest(UploaderV1.UPLOAD_COMMIT);
        request.header(Constants.UP_REQUEST, head.toString());
        ask(item, request, new UploadReply(failer(item)) {
            public void processOk(Response response) {
                UpResponse upResponse = UploadTools.parseResponse(response.header(Constants.UP_RESPONSE), response.payload());
                if (!item.getUpId().equals(upResponse.getTaskId())) {
                    // Clearing fileCommitted lets the restarted chain commit again once it has
                    // resent.
                    item.fileCommitted.set(false);
                    start(item, response);
                    return;
                }
                // URI comes from url1, THUMB from url2 and HD from hd. A mediaId overwrites both
                // URI and THUMB with its own value.
                Map<String, String> resMapping = new HashMap<String, String>();
                if (upResponse.getUrl1() != null)
                    resMapping.put(Constants.URI, upResponse.getUrl1());
                if (upResponse.getUrl2() != null)
                    resMapping.put(Constants.THUMB, upResponse.getUrl2());
                if (upResponse.getHd() != null)
                    resMapping.put(UploaderV1.HD, upResponse.getHd());
                if (upResponse.getMediaId() != null) {
                    resMapping.put(Constants.URI, upResponse.getMediaId());
                    resMapping.put(Constants.THUMB, upResponse.getMediaId());
                }
                item.onSuccess(resMapping);
            }
        });
    }

    private void ask(UpFileItem item, Request request, UploadReply reply) {
        // Every request of the item goes to the upload IP learned in start once that IP is
        // positive. Non-streaming requests are marked with the SLAVER attribute; streaming ones
        // are not.
        if (item.getUip() > 0) {
            request.header(UploaderV1.UP_IP, String.valueOf(item.getUip()));
        }
        if (!item.isStreamming) {
            request.attr(Attributes.SLAVER).set(true);
        }
        LWP.ask(request, reply);
    }

    /**
     * Each request gets a fresh listener, and onSuccess is empty because the replies override
     * processOk. A failure is always logged, but onFailed is skipped for items already marked
     * failed.
     */
    private UploaderV1.UploadListener failer(final UpFileItem item) {
        return new UploaderV1.UploadListener() {
            public void onSuccess() {
            }

            public void onFailed(ErrorMsg.EStatus message) {
                logger.error("[uploader] " + item.getFileName() + " failed " + message);
                if (!item.isFailed) {
                    item.onFailed(message);
                }
            }
        };
    }
}

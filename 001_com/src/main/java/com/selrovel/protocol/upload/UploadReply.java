/*
 * Adapts the connection's Reply callback to the upload flow. on turns a response status either
 * into a call to processOk or into one ErrorMsg failure on the listener. Subclasses override
 * processOk to go on with the upload; the base version only reports success.
 */
package com.selrovel.protocol.upload;

import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Response;

import java.io.IOException;

/**
 * Reply of an upload request: a 200 goes to processOk, any other status fails the listener.
 */
public class UploadReply implements Reply<Response> {

    protected UploaderV1.UploadListener callback;

    public UploadReply(UploaderV1.UploadListener callback) {
        this.callback = callback;
    }

    public void processOk(Response response) throws IOException {
        callback.onSuccess();
    }

    public void on(Response response) {
        switch (response.status()) {
            case OK:
                try {
                    // An IOException thrown by a subclass's processOk is reported as
                    // FILE_READ_ERROR.
                    processOk(response);
                } catch (IOException e) {
                    callback.onFailed(ErrorMsg.FILE_READ_ERROR);
                }
                break;
            // Timeouts and a broken network get their own codes; every other non-OK status becomes
            // UPLOAD_SERVER_ERROR.
            case REQUEST_TIMEOUT:
                callback.onFailed(ErrorMsg.UPLOAD_TIMEOUT);
                break;
            case NETWORK_BROKEN:
                callback.onFailed(ErrorMsg.LWP_NETWORK_ERROR);
                break;
            default:
                callback.onFailed(ErrorMsg.UPLOAD_SERVER_ERROR);
        }
    }
}

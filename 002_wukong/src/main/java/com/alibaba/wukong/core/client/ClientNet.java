/*
 * Sends one prepared GET or POST over a pooled connection and turns the HTTP reply into a
 * ServiceResponse. Each send borrows a connection from the ConnectionManger singleton and copies
 * the status code and body out of the connection's shared response. It then returns the connection
 * before the body is parsed. Any failure during the exchange drops the connection from the pool
 * and becomes a RequestException. processResult then logs the exchange through the optional
 * handler and parses the body as JSON.
 */
package com.alibaba.wukong.core.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.HttpStdErrors;
import com.alibaba.wukong.core.base.RequestException;
import com.alibaba.wukong.core.base.ServiceResponse;
import com.alibaba.wukong.core.log.LogEvent;
import com.alibaba.wukong.core.log.LogHandler;
import com.alibaba.wukong.core.log.LogLevel;

public class ClientNet {

    private LogHandler mLogHandler = null;

    /**
     * Connection type handed to the pool with each request; in ClientConnection, 2 means HTTPS.
     */
    private int mConnType;

    public ClientNet(int type) {
        mConnType = type;
    }

    public void setLogEventHandler(LogHandler handler) {
        mLogHandler = handler;
    }

    public ServiceResponse sendGetRequest(String webDomain, String path, String request, int timeout)
        throws RequestException {
        int code = 0;
        String data = "";
        ClientConnection conn = null;
        try {
            conn = ConnectionManger.getInstance().getConnection(webDomain, timeout, mConnType);
            ClientResponseMsg clientReponse = conn.sendMsg(request);
            // read the reply from the shared response object before the connection goes back to
            // the pool
            code = clientReponse.mResponseCode;
            data = clientReponse.getData();
            ConnectionManger.getInstance().returnConn(conn);
        } catch (Exception e) {
            // A failure on the connection removes it from the pool.
            ConnectionManger.getInstance().deleteBadnConn(conn);
            throw new RequestException(e.getMessage());
        }
        // log only the request line, the headers carry the auth sign
        int headEnd = request.indexOf("\r\n");
        // When the request has no CRLF, the whole text is logged.
        String logRequest = -1 == headEnd ? request : request.substring(0, headEnd);
        return processResult(webDomain+path, logRequest, code, data);
    }

    public ServiceResponse sendPostRequest(String webDomain, String path, ClientRequestMsg.RequestStruct request,
        int timeout) throws RequestException {
        int code = 0;
        String data = "";
        ClientConnection conn = null;
        try {
            conn = ConnectionManger.getInstance().getConnection(webDomain, timeout, mConnType);
            ClientResponseMsg clientReponse = conn.sendMsg(request);
            code = clientReponse.mResponseCode;
            data = clientReponse.getData();
            ConnectionManger.getInstance().returnConn(conn);
        } catch (Exception e) {
            // destroy it because when an exception happened, this connection is thought not to
            // work.
            ConnectionManger.getInstance().deleteBadnConn(conn);
            throw new RequestException(e.getMessage());
        }
        // The POST body string is what gets logged; for file uploads it holds the file name.
        return processResult(webDomain + path, request.mBodyStr, code, data);
    }

    private void LogResponse(String url, String WebRequest, int code, String data) {
        if (null == mLogHandler) {
            return;
        }

        String logContent = String.format(
            "URL:%s\nHttpsRequest: %s\nHttpsStatusCode:%d\nHttpsResponse:%s\n", url, WebRequest,
            code, data);

        // Status 200 logs at Info and any other code logs at Error.
        LogLevel level = LogLevel.Level_Info;
        if (code == 200) {
            level = LogLevel.Level_Info;
        } else {
            level = LogLevel.Level_Error;
        }

        LogEvent logEvent = new LogEvent(level, logContent);
        // Handler calls are serialized on this ClientNet, so the handler never receives two of its
        // events at once.
        synchronized (this) {
            this.mLogHandler.handleLogEvent(logEvent);
        }
    }

    private ServiceResponse processResult(String url, String WebRequest, int code, String data)
        throws RequestException {
        LogResponse(url, WebRequest, code, data);

        ServiceResponse res = null;
        // A 200 reply is returned as parsed, so its own success flag decides whether ClientProxy
        // raises a ServiceException.
        if (200 == code) {
            // For 200 the body must parse as JSON; a parse failure is a RequestException.
            try {
                res = JSON.parseObject(data, ServiceResponse.class);
            } catch (Exception e) {
                throw new RequestException(e.getMessage());
            }
            // an empty body parses to null
            if (null == res) {
                throw new RequestException("empty response");
            }
        } else {
            // For any other status, the body is parsed when possible and forced to unsuccessful.
            // An empty body parses to null, so setSuccess throws a NullPointerException. The catch
            // turns that into a fallback carrying the status code and its standard message; for
            // example, a 404 with an empty body yields errorCode 404.
            try {
                res = JSON.parseObject(data, ServiceResponse.class);
                res.setSuccess(false);
            } catch (Exception e) {
                res = new ServiceResponse();
                res.setSuccess(false);
                res.setErrorCode(code);
                res.setErrorMessage(HttpStdErrors.getErrorMsg(code));
            }
        }

        return res;
    }
}

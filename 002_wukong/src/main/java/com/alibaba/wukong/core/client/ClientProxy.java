/*
 * Entry point that validates a ServiceRequest, builds the HTTP message for it and sends it,
 * turning an unsuccessful reply into a ServiceException. How a request is sent comes from
 * IRequestParams, looked up by the request's class name. request.toString() supplies the GET
 * query, the POST body, or the path of the file to upload.
 */
package com.alibaba.wukong.core.client;

import com.alibaba.wukong.core.base.IRequestParams;
import com.alibaba.wukong.core.base.RequestException;
import com.alibaba.wukong.core.base.RequestParams;
import com.alibaba.wukong.core.base.ServiceException;
import com.alibaba.wukong.core.base.ServiceRequest;
import com.alibaba.wukong.core.base.ServiceResponse;
import com.alibaba.wukong.core.check.CheckRequest;
import com.alibaba.wukong.core.log.LogHandler;

import java.io.File;

public class ClientProxy {

    private String mWebDomain = "";

    private String mAppDomain = "";

    private String mAppToken = "";

    protected ClientNet mClientNet = null;

    private IRequestParams mRequestParams = null;

    public ClientProxy(String appDomain, String appToken, String webDomain,
        IRequestParams requestParams, int type) {
        mClientNet = new ClientNet(type);
        mWebDomain = webDomain;
        mAppDomain = appDomain;
        mAppToken = appToken;
        mRequestParams = requestParams;
    }

    public void setLogEventHandler(LogHandler logHandler) {
        mClientNet.setLogEventHandler(logHandler);
    }

    public ServiceResponse process(ServiceRequest request, int timeOut) throws RequestException,
        ServiceException {
        ServiceResponse res;
        // Validation runs first, so an invalid request throws RequestException before any network
        // work.
        CheckRequest.checkRequestParams(request);

        // The fully qualified class name is the lookup key, so each request class needs its own
        // entry.
        String requestName = request.getClass().getName();
        RequestParams param = mRequestParams.getRequestParams(requestName);
        String getRequest = null;
        ClientRequestMsg msgCreator = ClientRequestMsg.getInstance();
        // method: 1-GET, 2-POST, 3-file upload
        if (param.method == 1) {
            getRequest = msgCreator.makeGetMsg(param.path, request.toString(), mWebDomain, mAppDomain,
                mAppToken);
            res = mClientNet.sendGetRequest(mWebDomain, param.path, getRequest, timeOut);
        } else if (param.method == 2) {
            ClientRequestMsg.RequestStruct postRequest = msgCreator.makePostMsg(param.path, mWebDomain, mAppDomain,
                mAppToken, param.contentType, request.toString());
            res = mClientNet.sendPostRequest(mWebDomain, param.path, postRequest, timeOut);
        } else if (param.method == 3) {
            // For uploads, toString must return a local file path.
            String sPath = request.toString();
            File file = new File(sPath);
            if (!file.exists()) {
                throw new RequestException("file not exist path :" + sPath);
            }

            long fileSize = file.length();
            // at most 30 MB
            if (fileSize > 31457280L) {
                throw new RequestException("file more than 30M :" + sPath);
            }

            ClientRequestMsg.RequestStruct postRequest = msgCreator.makeUploadFileMsg(param.path, mWebDomain,
                mAppDomain, mAppToken, param.contentType, file);
            // Uploads reuse the POST path; only the header and body built by makeUploadFileMsg
            // differ.
            res = mClientNet.sendPostRequest(mWebDomain, param.path, postRequest, timeOut);
        } else {
            throw new RequestException("invlaue https method");
        }

        // Error replies mapped in ClientNet, and 200 replies whose JSON sets success false, both
        // end here as a ServiceException with the response's error code and message.
        if (!res.getSuccess()) {
            throw new ServiceException(res.getErrorCode().intValue(), res.getErrorMessage());
        }

        return res;
    }
}

package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.request.RetryPolicy;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base class for all network requests: what is sent, and the delivery of its parsed result.
 *
 * @param <T> The type of parsed response this request expects.
 */
public abstract class VolleyRequest<T> {

    /**
     * The methods that RequestClient.setMethod takes.
     */
    public interface Method {
        int GET = 0;
        int POST = 1;
    }

    private static final String PARAMS_ENCODING = "UTF-8";

    private String mUrl;

    private int mMethod = Method.GET;

    private byte[] mBody;

    private final Map<String, String> mParams = new LinkedHashMap<String, String>();

    private RetryPolicy mRetryPolicy;

    private volatile boolean mCanceled = false;

    private volatile HttpURLConnection mConnection;

    /**
     * The params of a GET go in its query.
     */
    public String getUrl() {
        // A GET with params gets them as its query. Any other method, or no params, gives the URL
        // unchanged.
        if (mUrl == null || mMethod != Method.GET || mParams.isEmpty()) {
            return mUrl;
        }
        return mUrl + (mUrl.indexOf('?') < 0 ? '?' : '&') + encodeParams();
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public int getMethod() {
        return mMethod;
    }

    public void setMethod(int method) {
        mMethod = method;
    }

    public void addRequestParams(String key, String value) {
        mParams.put(key, value);
    }

    public void addReqeustParams(Map<String, String> params) {
        if (params != null) {
            mParams.putAll(params);
        }
    }

    public void setRequestBody(byte[] body) {
        mBody = body;
    }

    /**
     * A GET has no body. A POST sends the body set, or else its params form-encoded.
     */
    public byte[] getBody() {
        if (mMethod == Method.GET) {
            return null;
        }
        // A body that was set wins over params. A POST with neither sends no body.
        if (mBody != null || mParams.isEmpty()) {
            return mBody;
        }
        try {
            return encodeParams().getBytes(PARAMS_ENCODING);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this is not reached in
            // practice.
            throw new RuntimeException(e);
        }
    }

    public String getBodyContentType() {
        return mBody != null ? "application/octet-stream" : "application/x-www-form-urlencoded; charset=" + PARAMS_ENCODING;
    }

    private String encodeParams() {
        StringBuilder encoded = new StringBuilder();
        try {
            // Params go out in the order they were first added. A repeated key keeps its first
            // place but takes the last value.
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                if (encoded.length() > 0) {
                    encoded.append('&');
                }
                encoded.append(URLEncoder.encode(entry.getKey(), PARAMS_ENCODING)).append('=')
                        .append(URLEncoder.encode(entry.getValue(), PARAMS_ENCODING));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return encoded.toString();
    }

    public RetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    public void setRetryPolicy(RetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
    }

    /**
     * The connection of the attempt under way, which cancel() breaks.
     */
    void setConnection(HttpURLConnection connection) {
        // The connection is stored before the flag is read, and cancel sets the flag before it
        // reads the connection. Because both fields are volatile, a cancel racing this call is
        // seen by at least one side, so the connection is always broken.
        mConnection = connection;
        if (mCanceled) {
            connection.disconnect();
        }
    }

    /**
     * Marks the request cancelled and breaks its connection, so a transfer under way stops.
     */
    public void cancel() {
        mCanceled = true;
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    /**
     * Hands a successful result to the listener; called on the main thread.
     */
    abstract void deliverResponse(VolleyResponse<T> response);

    /**
     * Hands an error to the error listener; called on the main thread.
     */
    abstract void deliverError(VolleyError error);
}

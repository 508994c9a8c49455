package com.alibaba.doraemon.impl.request;

import java.util.Map;

/**
 * Encapsulates a parsed response for delivery.
 * 
 * @param <T>
 *            Parsed type of this response
 */
public class VolleyResponse<T> {

    /**
     * Callback interface for delivering parsed responses.
     * 
     * @param <T> ParameterType
     */
    public interface Listener<T> {
        /** Called when a response is received. */
        public void onResponse(int responseCode, T response, long length, Map<String, String> headers);

        /**
         * Reports download progress as the total length and the current index.
         */
        public void onProgressChange(long length, long curidx);
    }

    /** Callback interface for delivering error responses. */
    public interface ErrorListener {
        /** Callback method that an error has been occurred with the provided error code and optional user-readable message. */
        public void onErrorResponse(VolleyError error);
    }

    /** Returns a successful response containing the parsed result */
    public static <T> VolleyResponse<T> success(int responseCode, T result, long length, Map<String, String> headers) {
        return new VolleyResponse<T>(responseCode, result, length, headers);
    }

    /** Returns a failed response containing the given error. */
    public static <T> VolleyResponse<T> error(VolleyError error) {
        return new VolleyResponse<T>(error);
    }

    /** 1, 断点续传长度,2,断点续传填充长度 * */
    public long length;

    /** Parsed response, or null in the case of error. */
    public final T result;

    /**
     * True marks a response that is not the final one for the request.
     */
    public boolean intermediate = false;

    /** Details of the error if this was an error. */
    public final VolleyError error;

    Map<String, String> headers = null;

    /**
     * Set to 200 unless a success response sets it; error responses leave it at 200.
     */
    int statusCode = 200;

    /** Returns whether this response is considered successful. */
    public boolean isSuccess() {
        // Success depends only on a missing error, not on statusCode or a non-null result.
        return error == null;
    }

    private VolleyResponse(int responseCode, T result, long length, Map<String, String> headers) {
        this.result = result;
        this.error = null;
        this.headers = headers;
        this.statusCode = responseCode;
        this.length = length;
    }

    /**
     * Error responses keep headers null and length 0.
     */
    private VolleyResponse(VolleyError error) {
        this.result = null;
        this.error = error;
    }
}

package com.alibaba.wukong;

/**
 * The result of an SDK call: a success, a failure with a code and a reason, or progress.
 */
public interface Callback<T> {
    void onSuccess(T result);

    /**
     * The code and the reason are strings, and CallbackUtils passes them on unchanged.
     */
    void onException(String code, String reason);

    void onProgress(T data, int progress);
}

package com.alibaba.wukong.core.base;

/**
 * The server answered with success false; errorCode and the message are the server's.
 */
public class ServiceException extends Exception {

    private int errorCode;

    /**
     * Passing a null Integer here, such as an absent ServiceResponse errorCode, throws
     * NullPointerException on unboxing.
     */
    public ServiceException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

package com.alibaba.wukong.core.base;

/**
 * The server's JSON envelope: {"success","errorCode","errorMessage","data"}. data is kept as JSON
 * text and parsed by the caller into its own response type.
 */
public class ServiceResponse {

    /**
     * Primitive, so a body without a success field reads as false.
     */
    private boolean success;

    /**
     * Boxed so an absent errorCode stays null rather than becoming 0.
     */
    private Integer errorCode;

    private String errorMessage;

    /**
     * Kept as text, so the caller parses it once into its own response type.
     */
    private String data;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}

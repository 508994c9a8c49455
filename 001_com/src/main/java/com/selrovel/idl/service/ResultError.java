package com.selrovel.idl.service;

import com.selrovel.idl.FieldId;

/**
 * A failed RPC: the server's code (a numeric string) and its reason. A non-200 reply may carry
 * one in its body; without one the code is the reply status.
 */
public class ResultError {
    /**
     * ResultError is not a Marshal, so PackCast sets these fields directly by id. code stays a
     * string even when it is numeric.
     */
    @FieldId(1)
    public String code;

    @FieldId(2)
    public String reason;

    public ResultError() {
    }

    public ResultError(String code, String reason) {
        this.code = code;
        this.reason = reason;
    }
}

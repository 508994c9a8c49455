/*
 * An unchecked exception for marshalling failures; its constructors forward to RuntimeException,
 * so callers need no throws clause.
 */
package com.alibaba.wukong.auth;

public class MarshalException extends RuntimeException {

    public MarshalException() {
        super();
    }


    public MarshalException(String message) {
        super(message);
    }

    public MarshalException(Throwable cause) {
        super(cause);
    }
}

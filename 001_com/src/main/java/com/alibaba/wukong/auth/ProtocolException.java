/*
 * Signals a protocol violation as a checked IOException.
 */
package com.alibaba.wukong.auth;

import java.io.IOException;

public class ProtocolException extends IOException {
	  public ProtocolException(String msg) {
	    super(msg);
	  }

	  public ProtocolException(Throwable cause) {
	    // The cause's toString becomes the message, and the cause stays chained.
	    super((cause == null) ? null : cause.toString());
	    initCause(cause);
	  }
}

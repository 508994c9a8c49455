package com.alibaba.wukong.auth;

import java.io.IOException;

public class ProtocolException extends IOException {
	  public ProtocolException(String msg) {
	    super(msg);
	  }

	  public ProtocolException(Throwable msg) {
	    super((msg == null) ? null : msg.toString());
	    initCause(msg);
	  }
}

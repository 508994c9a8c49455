package com.alibaba.wukong.im.model.message;

/**
 * String constants for each message content kind. Each content class constructor copies one into
 * its contentType field; for example, TextMessageContent starts as "TEXT".
 */
public class MessageType {

	public static final String TYPE_TEXT = "TEXT";
	public static final String TYPE_AUDIO = "AUDIO";
	public static final String TYPE_IMAGE = "IMAGE";
	public static final String TYPE_AUDIO_IMAGE = "AUDIO_IMAGE";
	public static final String TYPE_FILE = "FILE";
	public static final String TYPE_CUSTOME = "CUSTOM";
}

package com.alibaba.wukong.im.model.message;

import com.alibaba.fastjson.JSON;

public class SendAudioMessageRequest extends MessageBase {

	private AudioMessageContent content;

	public AudioMessageContent getContent() {
		return content;
	}

	public void setContent(AudioMessageContent content) {
		this.content = content;
	}

	@Override
	public String toString() {
		// the xpnParam/xpnOff keys are sent with a capital first letter
		return JSON.toJSONString(this).replace("xpnParam", "XpnParam").replace("xpnOff", "XpnOff");
	}
}

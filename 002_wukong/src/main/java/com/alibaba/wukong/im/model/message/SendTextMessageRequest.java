package com.alibaba.wukong.im.model.message;

import com.alibaba.fastjson.JSON;

public class SendTextMessageRequest extends MessageBase {

	private TextMessageContent content;

	public TextMessageContent getContent() {
		return content;
	}

	public void setContent(TextMessageContent content) {
		this.content = content;

	}

	@Override
	public String toString() {
		// the xpnParam/xpnOff keys are sent with a capital first letter
		return JSON.toJSONString(this).replace("xpnParam", "XpnParam").replace("xpnOff", "XpnOff");
	}
}

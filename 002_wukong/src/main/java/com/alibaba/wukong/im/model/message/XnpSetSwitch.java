/*
 * Pairs each switch state with an int code: Off is 1, On is 0.
 */
package com.alibaba.wukong.im.model.message;

public enum XnpSetSwitch {
			
		Off(1),On(0);
	
			XnpSetSwitch(int myCode){
			this.value = myCode;
		}

		private final int value;

		public int getValue() {
			return value;
		}

}

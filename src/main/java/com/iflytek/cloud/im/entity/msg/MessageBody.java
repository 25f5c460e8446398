/*
 * Base for message bodies. Its single obligation is to render itself as a string through
 * msg2String.
 */
package com.iflytek.cloud.im.entity.msg;

public abstract class MessageBody {
	
	public abstract String msg2String();

}

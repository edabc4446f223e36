package com.evdedex;

/**
 * JCP与客户端交互的消息
 * 	<p>
 * 	此消息支持为XML、HTML协议发送消息给客户端
 * </p>
 */
public interface HttpMessage {

	/**
	 * The same message rendered for an XML client.
	 */
	public String toXML();
	
	/**
	 * The same message rendered for an HTML client.
	 */
	public String toHTML();

}

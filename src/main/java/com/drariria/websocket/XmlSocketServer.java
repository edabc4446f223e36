package com.drariria.websocket;

import com.evdedex.core.KingleService;

import java.net.InetSocketAddress;
import java.util.Map;

import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * 策略服务类; 在配置的端口上监听 Socket 连接, 请求交由 XmlSocketHandler 处理。
 */
public class XmlSocketServer extends KingleService {
	private int	port	= 843;
	private SocketAcceptor	acceptor;

	/**
	 * The port key is required even though the field defaults to 843; a missing key throws instead
	 * of using that default.
	 */
	public XmlSocketServer(Map config) {
		String p = (String) config.get("port");
		if (p == null) throw new RuntimeException("请为WekSocket策略服务配置端口!");

		port = Integer.parseInt(p);
	}

	protected void startService() {
		StringBuffer info = new StringBuffer(100);
		try {
			info.append("\nWekSocket策略服务加载成功!\n");
			long last = System.currentTimeMillis();
			long cur = 0;
			// Each start creates a new acceptor that is kept in a field, so stopService can
			// unbind and dispose it.
			acceptor = new NioSocketAcceptor();

			acceptor.setHandler(new XmlSocketHandler());
			acceptor.bind(new InetSocketAddress(port));

			cur = System.currentTimeMillis();
			info.append("\t系统对象加载用:").append(cur - last).append("毫秒\n");
		} catch (Exception e) {
			// A bind failure, such as a port already in use, is printed and rethrown.
			e.printStackTrace();
			info.append("\nWekSocket策略服务加载失败!");
			throw new RuntimeException(e);
		}
	}

	protected void stopService() {
		if (acceptor != null) {
			acceptor.unbind();
			acceptor.dispose();
			acceptor = null;
		}
	}

}

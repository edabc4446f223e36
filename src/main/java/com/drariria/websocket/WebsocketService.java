/*
 * Runs one WebSocket server as a KingleService built from a config map. The constructor reads and
 * checks the port, handler class name and path strings. startService loads the handler class by
 * name, serves an instance of it on that port and path, and keeps the server in a field.
 * stopService stops that server and clears the field.
 */
package com.drariria.websocket;

import com.evdedex.core.KingleService;
import com.evdedex.core.KingleSystem;

import java.util.Map;

import org.webbitserver.WebServers;
import org.webbitserver.WebServer;
import org.webbitserver.WebSocketHandler;

/**
 * WebSocket 服务类; 服务加载时按配置载入处理类, 并将其注册到配置的端口和路径上。
 */
public class WebsocketService extends KingleService {
	private final int			port;
	private final String		handler;
	private final String		path;
	private WebServer			server;

	public WebsocketService(Map config) {
		String p = (String) config.get("port");
		if (p == null) throw new RuntimeException("请为WekSocket服务配置端口!");

		// Integer.parseInt throws NumberFormatException for a non-numeric port, so a bad value
		// also fails construction.
		port = Integer.parseInt(p);

		handler = (String) config.get("handler");
		if (handler == null) throw new RuntimeException("请为WekSocket服务配置处理程序!");

		path = (String) config.get("path");
		if (path == null) throw new RuntimeException("请为WekSocket服务配置路径!");

	}

	protected void startService() {
		StringBuffer info = new StringBuffer(100);
		try {
			info.append("\nWekSocket服务加载成功!\n");
			long last = System.currentTimeMillis();
			long cur = 0;

			ClassLoader loader = KingleSystem.class.getClassLoader();
			// The handler class needs an accessible no-arg constructor and must implement
			// WebSocketHandler; otherwise the cast below fails and startService throws.
			Class clazz = loader.loadClass(handler);
			WebSocketHandler channelHanler = (WebSocketHandler) clazz.newInstance();
			server = WebServers.createWebServer(port).add(path, channelHanler).start();

			cur = System.currentTimeMillis();
			info.append("\t系统对象加载用:").append(cur - last).append("毫秒\n");
		} catch (Exception e) {
			// Load failures are printed and then rethrown so the caller learns the service did not
			// start; the info text is built but never output.
			e.printStackTrace();
			info.append("\nWekSocket服务加载失败!");
			throw new RuntimeException(info.toString(), e);
		}
	}

	protected void stopService() {
		if (server != null) {
			try {
				server.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The field is cleared even when stop throws, so a second call does nothing.
			server = null;
		}
	}

}

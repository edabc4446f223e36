/*
 * Starts a WebSocket endpoint at path /rdp on port 8787 using the Webbit server, with its handler
 * class loaded by name. main applies the debug configuration, starts the platform server with the
 * command-line arguments, then starts the endpoint and prints timing or failure text. test()
 * builds a seamless connection option and starts an RDPProxy with it.
 */
package com.drariria.rdpserver;

import com.drariria.rdpserver.common.ConnectionOption;
import com.drariria.rdpserver.common.DebugConfig;
import com.evdedex.core.KingleSystem;
import com.evdedex.server.KingleServer;

import org.webbitserver.WebServers;
import org.webbitserver.WebSocketHandler;

public class RdpServiceTester {
	private final int port = 8787;
	private final String handler = "com.drariria.rdpserver.RDPServer";
	private final String path = "/rdp";
	public RdpServiceTester(){
		
	}
	
	protected void startService(){
		StringBuffer info = new StringBuffer(100);
		try {
			info.append("\nWekSocket服务加载成功!\n");
			long last = System.currentTimeMillis();
			long cur = 0;
			ClassLoader loader = 
				KingleSystem.class.getClassLoader();
			// Loaded through the platform class's loader; a class that is not a WebSocketHandler
			// fails the cast, which the catch reports as a load failure.
			Class clazz = loader.loadClass(handler);
			WebSocketHandler channelHanler = (WebSocketHandler)clazz.newInstance();
			
			WebServers.createWebServer(port).add(path, channelHanler).start();
			cur = System.currentTimeMillis();
			info.append("\t系统对象加载用:").append(cur-last).append("毫秒\n");
		} catch (Exception e) {
			e.printStackTrace();
			info.append("\nWekSocket服务加载失败!");
		}
		System.out.println(info);
	}
	
	protected void stopService(){
		
	}
	
	public static void main(String[] args){
		DebugConfig.DebugeService();
		// The gateway reads its integrations on the platform's connections: the platform starts from
		// the config file (args[0]) as the service host starts it.
		KingleServer.serverStartup(args);
		RdpServiceTester rs = new RdpServiceTester();
		rs.startService();
	}
	
	public void test() {
		ConnectionOption opt = new ConnectionOption();
		opt.port = RdpConnection.RDP_PORT;
		opt.hostname = "192.168.1.113";
    	opt.password="<password>";
		opt.command="c:\\seamlessrdp\\seamlessrdpshell.exe notepad";  
    	
		opt.directory="";
		opt.username="administrator";

		opt.seamless_active=true;
		opt.height = 800;
		opt.width = 600;
		opt.packet_encryption = false;
		opt.setBpp(16);
		RDPProxy rdpProxy = new RDPProxy(opt);
		rdpProxy.start();
	}
}

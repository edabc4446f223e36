/*
 * Bridges browser WebSocket clients to RDP sessions. onOpen reads the target and screen size from
 * query parameters and builds a ConnectionOption from the platform's stored integration instance.
 * It then either reuses an active session keyed by client host, target host, port and user,
 * spawning the requested program in it over the seamless channel, or starts a new proxy thread.
 * onMessage decodes text frames whose first two hex digits pick an input, window or control action
 * for the session keyed by the socket's hash code. exit stops the proxy and removes both
 * session-store entries.
 */
package com.drariria.rdpserver;

import com.drariria.Connection;
import com.drariria.rdpserver.common.ConnectionOption;
import com.drariria.rdpserver.keymapping.KeyMap;
import com.drariria.rdpserver.rdp5.seamless.SeamlessChannel;
import com.drariria.rdpserver.rdplayer.IRDPTunnel;
import com.drariria.rdpserver.rdplayer.RDPSession;
import com.drariria.rdpserver.rdplayer.SessionStore;
import com.drariria.workbench.integrate.Integrate;
import com.drariria.workbench.integrate.IntegrateFactory;
import com.drariria.workbench.integrate.IntegrateInstance;
import com.evdedex.EasyConnection;
import com.evdedex.sql.ConnectionManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.webbitserver.HttpRequest;
import org.webbitserver.WebSocketConnection;
import org.webbitserver.WebSocketHandler;

public class RDPServer implements WebSocketHandler {
	/**
	 * Open sockets; added at the end of onOpen even when setup failed, and removed on close.
	 */
	private Set<WebSocketConnection> connections = new HashSet<WebSocketConnection>();
	private  SessionStore sessionInstance = SessionStore.getInstance();
	@Override
	public void onOpen(WebSocketConnection connection) throws Exception {
		HttpRequest req =  connection.httpRequest();
		String integrateId = req.queryParam("id");
		String width = req.queryParam("width");
		String height = req.queryParam("height");
		String instanceId = req.queryParam("instanceId");
		String binary = req.queryParam("binary");
		// 打开链接
		try {

			ConnectionOption opt = new ConnectionOption();
			EasyConnection econPlat  = ConnectionManager.currentManager().getConnection("plat");
			Connection conPlat = new Connection(econPlat);
			Integrate integrate = IntegrateFactory.getInstance().getIntegrate(conPlat,integrateId);
			IntegrateInstance instance =  integrate.getIntegrateInstance(instanceId);
			opt.port = Integer.parseInt(instance.getHostPort());
			opt.hostname = instance.getHost();
			opt.password = instance.getPassword();
			opt.command = instance.getProgram();
			opt.directory = instance.getArgs();
			opt.username = instance.getUserName();
			// Binary frames are used only when the parameter is exactly "on"; a missing parameter
			// gives false.
			opt.binary_websocket = binary!=null && binary.equals("on") ? true : false;
			opt.keylayout = Integer.parseInt(integrate.getKeyboardType());
			opt.printerEnabled = integrate.isPrinter();
			opt.map_clipboard = integrate.isClipboard();
			opt.console_audio = integrate.getEnableSound().equals("0");
			opt.seamless_active = true;
			opt.packet_compression = true;
			// A missing or non-numeric width or height throws here; the catch below only prints
			// it, and the socket is still recorded.
			opt.height = Integer.parseInt(height);
			opt.width = Integer.parseInt(width);
			opt.setBpp(integrate.getColorDepth());
			opt.fullscreen = true;
			// Outgoing frames start with a two-character code followed by the payload, here a
			// title string and then a random UUID.
			connection.send("1BIntegrate Platform");

			connection.send("38"+UUID.randomUUID().toString());
			// 客户端请求连接
			String ip= connection.httpRequest().remoteAddress().toString();
			// The remote address prints as host:port, so cutting at the last colon turns
			// "host:51234" into "host".
			ip = ip.substring(0,ip.lastIndexOf(":"));
			String serverId = ip+"-"+opt.hostname+"-"+opt.port+"-"+opt.username;
			// The socket's hash code is the session key; onMessage and exit derive the same key
			// from the same connection object.
			String sessionId = connection.hashCode()+"";
			boolean haveSever =	sessionInstance.haveSession(serverId);
			RDPSession session = null;
			if(haveSever){
				sessionId = sessionInstance.getSessionId(serverId);
				session = sessionInstance.getSession(sessionId);
				// An entry that exists but whose session is inactive counts as none, so a fresh
				// session is started instead.
				haveSever =	session.isActive();
			}
			if(haveSever){
				connection.send("1C");
				RdpConnection rdpProxy = session.getProxy();
				SeamlessChannel seamlessChannel = rdpProxy.getSeamlessChannel();
				// Takes the text after "seamlessrdpshell.exe" (20 characters) plus one separator,
				// so "x\seamlessrdpshell.exe notepad.exe" yields "notepad.exe"; without the marker
				// indexOf is -1 and the cut starts at index 20.
				String cmd = opt.command.substring(opt.command.indexOf("seamlessrdpshell.exe") + 20 + 1,opt.command.length());
				seamlessChannel.seamless_send_spawn(cmd);
			}else{
				session = sessionInstance.getSession(sessionId);
				// Maps client and target to this socket's key so a later socket with the same
				// values finds this session.
				sessionInstance.addServer(serverId,sessionId);
				IRDPTunnel tunnel = session.getTurnnelPool(opt.binary_websocket,connection);
				// The tunnel must be set on the option before getProxy(opt), so the new proxy
				// writes to this socket; start then runs the proxy's own thread.
				opt.setRdpTunnel(tunnel);
				RdpConnection rdpProxy = session.getProxy(opt);
				rdpProxy.start();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		connections.add(connection);
	}


	@Override
    public void onMessage(WebSocketConnection connection, String msg) throws Exception {
		//获取session
		String sessionId = connection.hashCode()+"";
		RDPSession session = sessionInstance.getSession(sessionId);
		RdpConnection rdpProxy = session.getProxy();
        // Frames are dropped while there is no proxy or its thread has finished.
        if(rdpProxy!=null && rdpProxy.isAlive()){
            // first two hex digits are the opcode, the rest are tab separated arguments
            int op = Integer.parseInt(msg.substring(0, 2), 16);
            msg = msg.substring(2);
            // Too few tab-separated arguments for an opcode throws an index exception out of
            // onMessage.
            String[] args = msg.split(String.valueOf('\t'));
            switch(op){
                case 91:
                    rdpProxy.sendClipData(args[0]);
                    break;
                case 132:
                    rdpProxy.sendKeyInput(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
                    break;
                // The browser key code is mapped through KeyMap for the configured layout; a
                // result of 0 means no scancode, and the key is dropped.
                case 138:
                    int inputKey = Integer.parseInt(args[1]);
                    int key = KeyMap.getMapKey(inputKey, rdpProxy.connectionOption.keylayout);
                    if (key == 0) {
                        System.out.println("No scancode for " + args[1]);
                        return;
                    }
                    rdpProxy.sendKeyInput(Integer.parseInt(args[0]), key);
                    break;
                case 139:
                    inputKey = Integer.parseInt(args[1]);
                    key = KeyMap.getMapKey(inputKey, rdpProxy.connectionOption.keylayout);
                    if (key == 0) {
                        System.out.println("No scancode for " + args[1]);
                        return;
                    }
                    rdpProxy.sendKeyInput(Integer.parseInt(args[0]), key);
                    break;
                // Opcodes 133 and 135 both end the session through exit.
                case 133:
                    exit(connection,rdpProxy);
                    return;
                case 134:
                    String unicodeStr = args[0];
                    int len = unicodeStr.length();
                    int i = 0;
                    int codepoint;
                    // Code points above 65535 take two chars, a surrogate pair, so the index
                    // advances by 2 for them and by 1 otherwise.
                    for (; i < len; i += codepoint > 65535 ? 2 : 1) {
                        codepoint = Character.codePointAt(unicodeStr, i);
                        rdpProxy.sendUnicode(codepoint);
                    }
                    break;
                case 128: // mouse down
                    // An args[2] of "0" selects 4096 and any other value 8192; a press adds
                    // 0x8000, e.g. 4096 | 0x8000 = 36864, and a release below sends the bare
                    // value.
                    rdpProxy.sendMouseEvent(("0".equals(args[2]) ? 4096 : 8192) | 0x8000, Integer.parseInt(args[0]), Integer.parseInt(args[1]));
                    break;
                case 129: // mouse up
                    rdpProxy.sendMouseEvent("0".equals(args[2]) ? 4096 : 8192, Integer.parseInt(args[0]), Integer.parseInt(args[1]));
                    break;
                case 130: // mouse move
                    rdpProxy.sendMouseEvent(2048, Integer.parseInt(args[0]), Integer.parseInt(args[1]));
                    break;
                case 131: // mouse wheel
                    // The two wheel values 33408 and 33664 differ only in bit 256, chosen by
                    // whether args[2] is "0".
                    if ("0".equals(args[2])) {
                        rdpProxy.sendMouseEvent(33408, Integer.parseInt(args[0]), Integer.parseInt(args[1]));
                        return;
                    }
                    rdpProxy.sendMouseEvent(33664, Integer.parseInt(args[0]), Integer.parseInt(args[1]));
                    break;
                case 136:
                    rdpProxy.destroyWindow(Long.parseLong(args[0]));
                    break;
                case 140:
                    rdpProxy.sendPosition(Long.parseLong(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]));
                    break;
                case 141:
                    rdpProxy.sendState(Long.parseLong(args[0]), Integer.parseInt(args[1]));
                    break;
                case 135:
                    exit(connection,rdpProxy);
                    return;
                // Sets the flag that onOpen checks before reusing this session for another socket.
                case 29:
                    session.setActive("1".equals(args[0]));
                    return;
                case 137:
                    return;
                // Resize: args[0] is width and args[1] is height; the same option object is
                // changed and a replacement proxy is built from it and started.
                case 30:
                    ConnectionOption opt = rdpProxy.getOption();
                    opt.height = Integer.parseInt(args[1]);
                    opt.width = Integer.parseInt(args[0]);
                    opt.setUse_rdp5(true);
                    rdpProxy = session.replaceProxy(opt);
                    Thread.sleep(50);
                    rdpProxy.start();
                    return;
            }
        }
	}

	@Override
    public void onMessage(WebSocketConnection connection, byte[] msg) {
    }

	@Override
    public void onPong(WebSocketConnection connection, String msg) {
    }

	@Override
    public void onClose(WebSocketConnection connection) throws Exception {
        // Only the set entry is removed; the proxy and session-store entries stay until an exit
        // frame arrives.
        connections.remove(connection);
    }

	/**
	 * Rebuilds the serverId with the same formula as onOpen so removeServer hits the entry that
	 * onOpen added; a null proxy makes this a no-op.
	 */
	public void exit(WebSocketConnection connection,RdpConnection rdpProxy) {
		if(rdpProxy == null)
			return;
		rdpProxy.exit();
		String ip= connection.httpRequest().remoteAddress().toString();
		ip = ip.substring(0,ip.lastIndexOf(":"));
		String serverId = ip+"-"+rdpProxy.connectionOption.hostname+"-"+rdpProxy.connectionOption.port+"-"+rdpProxy.connectionOption.username;
		String sessionId = connection.hashCode()+"";

		sessionInstance.removeServer(serverId);
		sessionInstance.remove(sessionId);
	}
}

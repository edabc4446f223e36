/*
 * Holds the RDP connection, secure layer and MCS layer as one shared container, plus an applet
 * flag. Every field is public and also reachable through a getter and setter. The three layer
 * fields stay null until a caller assigns them.
 */
package com.drariria.rdpserver.common;

import com.drariria.rdpserver.protocol.MCS;
import com.drariria.rdpserver.protocol.Secure;
import com.drariria.rdpserver.rdplayer.IConnection;

/**
 * Common:保存连接中共享的对象(RDP连接、安全层、MCS层)
 * */
public class Common {
	public boolean underApplet = false;

	public IConnection rdp;
	public Secure secure;
	public MCS mcs;

	public boolean isUnderApplet() {
		return underApplet;
	}

	public void setUnderApplet(boolean underApplet) {
		this.underApplet = underApplet;
	}

	public IConnection getRdp() {
		return rdp;
	}

	public void setRdp(IConnection rdp) {
		this.rdp = rdp;
	}

	public Secure getSecure() {
		return secure;
	}

	public void setSecure(Secure secure) {
		this.secure = secure;
	}

	public MCS getMcs() {
		return mcs;
	}

	public void setMcs(MCS mcs) {
		this.mcs = mcs;
	}

}

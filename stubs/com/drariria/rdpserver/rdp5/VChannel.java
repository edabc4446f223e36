package com.drariria.rdpserver.rdp5;

import com.drariria.rdpserver.common.Common;
import com.drariria.rdpserver.common.ConnectionOption;
import com.drariria.rdpserver.rdplayer.Rdp5;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a virtual channel of the RDP client (served by no registry): a named channel whose
 * data goes to the server through the connection's Rdp5 stand-in.
 */
public abstract class VChannel {
	protected Common common;
	protected ConnectionOption option;

	protected VChannel(Common common, ConnectionOption option) {
		this.common = common;
		this.option = option;
	}

	public abstract String name();

	/** Sends text on this channel; dropped while no connection is up. */
	protected void send(String data) {
		if (common != null && common.rdp instanceof Rdp5 && common.rdp.isConnected()) {
			try {
				((Rdp5) common.rdp).sendChannelData(name(), data.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}

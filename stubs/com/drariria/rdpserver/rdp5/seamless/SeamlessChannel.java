package com.drariria.rdpserver.rdp5.seamless;

import com.drariria.rdpserver.common.Common;
import com.drariria.rdpserver.common.ConnectionOption;
import com.drariria.rdpserver.rdp5.VChannel;
import com.drariria.rdpserver.rdp5.cliprdr.ClipChannel;

/**
 * Stand-in for the SeamlessRDP channel of the RDP client (served by no registry): window commands
 * go to the server as SeamlessRDP text lines ("SPAWN,serial,command" and so on).
 */
public class SeamlessChannel extends VChannel {
	private int serial = 0;
	private ClipChannel clip;

	public SeamlessChannel(Common common, ConnectionOption option) {
		super(common, option);
	}

	public String name() {
		return "seamrdp";
	}

	public void setClip(ClipChannel clip) {
		this.clip = clip;
	}

	private synchronized void line(String command, String args) {
		send(command + "," + (serial++) + "," + args + "\n");
	}

	public void seamless_send_spawn(String command) {
		line("SPAWN", command);
	}

	public void seamless_send_destroy(long id) {
		line("DESTROY", "0x" + Long.toHexString(id));
	}

	public void sendPosition(long id, int x, int y, int width, int height) {
		line("POSITION", "0x" + Long.toHexString(id) + "," + x + "," + y + "," + width + "," + height + ",0x0");
	}

	public void sendState(long id, int state) {
		line("STATE", "0x" + Long.toHexString(id) + ",0x" + Integer.toHexString(state) + ",0x0");
	}

	public void sendFocus(long id) {
		line("FOCUS", "0x" + Long.toHexString(id) + ",0x0");
	}
}

package com.drariria.rdpserver.common;

import com.drariria.rdpserver.RdpConnection;
import com.drariria.rdpserver.rdplayer.IRDPTunnel;

/**
 * Stand-in for the settings of one connection of the properJavaRDP-style RDP client (served by no
 * registry): where to connect, as whom, the screen and the options the gateway sets.
 */
public class ConnectionOption {
	public String hostname = "";
	public int port = 3389;
	public String username = "";
	public String password = "";
	public String domain = "";
	public String command = "";
	public String directory = "";
	public int width = 800;
	public int height = 600;
	public int server_bpp = 24;
	public int keylayout = 0x409;
	public int rdp5_performanceflags = 0;
	public boolean use_rdp5 = true;
	public boolean binary_websocket = false;
	public boolean fullscreen = false;
	public boolean seamless_active = false;
	public boolean packet_compression = false;
	public boolean packet_encryption = true;
	public boolean encryption = true;
	public boolean printerEnabled = false;
	public boolean diskEnabled = false;
	public boolean soundEnabled = false;
	public boolean console_audio = false;
	public boolean map_clipboard = false;
	public boolean supportUnicodeInput = false;
	public boolean grab_keyboard = false;
	public boolean loggedon = false;
	public boolean readytosend = false;
	public RdpConnection proxy;
	public IRDPTunnel rdpTunnel;

	/** Colour depth in bits per pixel; the RDP client knows 8, 15, 16, 24 and 32, others give 24. */
	public void setBpp(int bpp) {
		server_bpp = (bpp == 8 || bpp == 15 || bpp == 16 || bpp == 24 || bpp == 32) ? bpp : 24;
	}

	public void setRdpTunnel(IRDPTunnel rdpTunnel) {
		this.rdpTunnel = rdpTunnel;
	}

	public void setUse_rdp5(boolean use_rdp5) {
		this.use_rdp5 = use_rdp5;
	}
}

/*
 * Runs one RDP session on its own thread. run first sets up the virtual channels that the
 * connection option enables, then builds an Rdp5 layer over them, connects and stays in the main
 * loop. Each failure in connecting or in the loop ends in disconnect with a message. exitRemote is
 * meant to be called from another thread: it disconnects the layer, waits briefly for the loop to
 * end, then interrupts the thread if it is still running.
 */
package com.drariria.rdpserver;

import com.drariria.rdpserver.common.ConnectionOption;
import com.drariria.rdpserver.rdp5.rdpdr.Printer;
import com.drariria.rdpserver.rdplayer.Rdp5;

import java.net.SocketException;

import org.apache.log4j.Logger;

/**
 *
 * @className com.drariria.rdpserver.RDPProxy.
 *
 */
public class RDPProxy extends RdpConnection {
	private static Logger logger = Logger.getLogger(RDPProxy.class.getName());
	public boolean application = false;
	public boolean showTools;

	public RDPProxy(ConnectionOption connectionOption) {
		super(connectionOption);
	}

	public void run() {

		try{
			// Channels must exist before the Rdp5 layer below is built, because its constructor
			// receives the channels collection; an RdesktopException here is only printed, and the
			// connection goes ahead with whatever channels were set up.
			initSeamlessChannel();

			// <printer share>
            if (connectionOption.printerEnabled || connectionOption.diskEnabled) {
                initRdpdrChannel();
                // With disk sharing alone the rdpdr channel still opens, but no printer is
                // registered on it.
                if (connectionOption.printerEnabled) {
                    Printer printer = new Printer(rdpdrChannel, "local pdf printer", "本地PDf打印机", true);
                    rdpdrChannel.register(printer);
                }
            }

			if (connectionOption.soundEnabled) {
				initSoundChannel();
			}

			if (connectionOption.map_clipboard) {
				initClipChannel();
			}

		}catch (RdesktopException e){
			e.printStackTrace();
		}

		rdpConnection = new Rdp5(channels, commonParam, connectionOption);
		if (rdpConnection != null) {
			try {
				Connect();
				mainloop();
			} catch (ConnectionException con) {
				String[] msg = new String[3];
				msg[0] = "Server can not be reached!";
				msg[1] = "Please try again later.";
				msg[2] = con.getMessage();
				disconnect("找不到服务器，无法连接");
			} catch (SocketException e) {
				// The error is reported only while the layer still counts as connected; once
				// exitRemote has cleared rdpConnection, a closing socket ends the thread silently.
				if (rdpConnection != null && rdpConnection.isConnected()) {
					e.printStackTrace();
					disconnect("连接服务器失败");
				}
			} catch (RdesktopException e) {
				e.getClass().getName();
				String error = e.getMessage();
				e.printStackTrace(System.err);
				disconnect(error);
			} catch (Exception e) {
				e.printStackTrace();
				disconnect("连接服务器失败");
			}
		}
	}

	public void exitRemote(){
		if (rdpConnection != null) {
			rdpConnection.disconnect();
			rdpConnection = null;
		}

		try {
			if (this.isAlive()) {
				// Waits at most 500 ms, so a caller of exitRemote is never held up longer than
				// that.
				this.join(500); // wait for mainloop to exit
			}
			if (this.isAlive()) {
				// see if connect has hung
				this.interrupt(); // clean up connect
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			Runtime.getRuntime().gc();
			} catch (Exception d) {

			}
	}

	private static final String getErrorMsg(Throwable t) {
		String txt = t.getMessage();
		// Falls back to toString when the message is null or empty.
		if (txt == null || txt.length() <= 0) {
			txt = t.toString();
		}
		return txt;
	}
}

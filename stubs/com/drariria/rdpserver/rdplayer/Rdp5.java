/**
 * Stand-in for the RDP 5 protocol layer of the properJavaRDP-style client (no registry serves it).
 * It opens the TCP link to the terminal server and makes the X.224 connection request (with the
 * user name cookie), then relays every TPKT packet the server sends to the browser tunnel as it
 * is. Input events and virtual channel data go to the server as X.224 data TPDUs. MCS, RDP
 * security, licensing and bitmap decoding are not done.
 */
package com.drariria.rdpserver.rdplayer;

import com.drariria.rdpserver.ConnectionException;
import com.drariria.rdpserver.RdpPacket_Localised;
import com.drariria.rdpserver.common.Common;
import com.drariria.rdpserver.common.ConnectionOption;
import com.drariria.rdpserver.rdp5.VChannels;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class Rdp5 implements IConnection {
	private final ConnectionOption option;
	private Socket socket;
	private DataInputStream in;
	private OutputStream out;

	public Rdp5(VChannels channels, Common common, ConnectionOption option) {
		this.option = option;
	}

	public boolean isConnected() {
		return socket != null && !socket.isClosed();
	}

	/**
	 * Flags, domain, password, command and directory are ignored here; properJavaRDP's connect
	 * sends them to the server in its logon info packet.
	 */
	public void connect(String username, InetAddress server, int flags, String domain, String password,
			String command, String directory) throws ConnectionException {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(server, option.port), 10000);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			// X.224 Connection Request: LI, CR code, dst-ref, src-ref, class, then the cookie.
			byte[] cookie = ("Cookie: mstshash=" + username + "\r\n").getBytes(StandardCharsets.US_ASCII);
			ByteArrayOutputStream cr = new ByteArrayOutputStream();
			cr.write(6 + cookie.length);
			cr.write(new byte[] { (byte) 0xE0, 0, 0, 0, 0, 0 });
			cr.write(cookie);
			writeTpkt(cr.toByteArray());
			byte[] cc = readTpkt();
			if (cc.length < 2 || (cc[1] & 0xF0) != 0xD0)
				throw new ConnectionException("The terminal server did not confirm the connection");
			option.readytosend = true;
			option.loggedon = true;
		} catch (IOException e) {
			disconnect();
			throw new ConnectionException(e.getMessage());
		}
	}

	public void mainLoop(boolean[] deactivated, int[] ext_disc_reason) throws IOException {
		deactivated[0] = false;
		ext_disc_reason[0] = 0;
		if (option.rdpTunnel != null)
			option.rdpTunnel.open();
		try {
			while (isConnected()) {
				byte[] body = readTpkt();
				RdpPacket_Localised packet = new RdpPacket_Localised(body.length);
				packet.copyFromByteArray(body, 0, 0, body.length);
				packet.markEnd(body.length);
				packet.setPosition(0);
				rdp5_process(packet, false);
			}
		} catch (EOFException e) {
			// the server closed the link
		} catch (IOException e) {
			if (isConnected())
				throw e;
		}
	}

	public void rdp5_process(RdpPacket_Localised s, boolean encryption) {
		if (option.rdpTunnel != null)
			option.rdpTunnel.send(s);
	}

	public void disconnect() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** One input event: time, message type, device flags and two parameters (little endian). */
	public void sendInput(int time, int messageType, int deviceFlags, int param1, int param2) {
		ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(time).putShort((short) messageType).putShort((short) deviceFlags)
				.putShort((short) param1).putShort((short) param2);
		sendData(b.array());
	}

	/** A unicode keyboard event (message type 5). */
	public void sendUnicode(int code) {
		sendInput(0, 5, 0, code, 0);
	}

	/** Data of a virtual channel: the channel name in 8 bytes, then the data. */
	public void sendChannelData(String channel, byte[] data) throws IOException {
		byte[] b = new byte[8 + data.length];
		byte[] name = channel.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(name, 0, b, 0, Math.min(8, name.length));
		System.arraycopy(data, 0, b, 8, data.length);
		writeTpkt(dataTpdu(b));
	}

	private void sendData(byte[] payload) {
		if (!isConnected())
			return;
		try {
			writeTpkt(dataTpdu(payload));
		} catch (IOException e) {
			disconnect();
		}
	}

	private static byte[] dataTpdu(byte[] payload) {
		byte[] b = new byte[3 + payload.length];
		b[0] = 2;
		b[1] = (byte) 0xF0;
		b[2] = (byte) 0x80;
		System.arraycopy(payload, 0, b, 3, payload.length);
		return b;
	}

	private synchronized void writeTpkt(byte[] body) throws IOException {
		int len = body.length + 4;
		out.write(new byte[] { 3, 0, (byte) (len >> 8), (byte) len });
		out.write(body);
		out.flush();
	}

	private byte[] readTpkt() throws IOException {
		int version = in.readUnsignedByte();
		in.readUnsignedByte();
		int len = in.readUnsignedShort();
		if (version != 3 || len < 4)
			throw new IOException("Not a TPKT packet");
		byte[] body = new byte[len - 4];
		in.readFully(body);
		return body;
	}
}

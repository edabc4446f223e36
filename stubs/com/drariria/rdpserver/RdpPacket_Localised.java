package com.drariria.rdpserver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the byte-buffer packet of the properJavaRDP-style RDP client (served by no
 * registry): a fixed-size packet with a read/write position, on a java.nio ByteBuffer.
 */
public class RdpPacket_Localised extends RdpPacket {
	private static final long serialVersionUID = 1L;
	private transient ByteBuffer bb;

	public RdpPacket_Localised(int capacity) {
		bb = ByteBuffer.allocate(capacity);
	}

	public int get8() { return bb.get() & 0xff; }
	public int get8(int where) { return bb.get(where) & 0xff; }
	public void set8(int what) { bb.put((byte) what); }
	public void set8(int where, int what) { bb.put(where, (byte) what); }

	public int getLittleEndian16() { return bb.order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff; }
	public int getLittleEndian16(int where) { return bb.order(ByteOrder.LITTLE_ENDIAN).getShort(where) & 0xffff; }
	public void setLittleEndian16(int what) { bb.order(ByteOrder.LITTLE_ENDIAN).putShort((short) what); }
	public void setLittleEndian16(int where, int what) { bb.order(ByteOrder.LITTLE_ENDIAN).putShort(where, (short) what); }

	public int getBigEndian16() { return bb.order(ByteOrder.BIG_ENDIAN).getShort() & 0xffff; }
	public int getBigEndian16(int where) { return bb.order(ByteOrder.BIG_ENDIAN).getShort(where) & 0xffff; }
	public void setBigEndian16(int what) { bb.order(ByteOrder.BIG_ENDIAN).putShort((short) what); }
	public void setBigEndian16(int where, int what) { bb.order(ByteOrder.BIG_ENDIAN).putShort(where, (short) what); }

	public int getLittleEndian32() { return bb.order(ByteOrder.LITTLE_ENDIAN).getInt(); }
	public int getLittleEndian32(int where) { return bb.order(ByteOrder.LITTLE_ENDIAN).getInt(where); }
	public void setLittleEndian32(int what) { bb.order(ByteOrder.LITTLE_ENDIAN).putInt(what); }
	public void setLittleEndian32(int where, int what) { bb.order(ByteOrder.LITTLE_ENDIAN).putInt(where, what); }

	public int getBigEndian32() { return bb.order(ByteOrder.BIG_ENDIAN).getInt(); }
	public int getBigEndian32(int where) { return bb.order(ByteOrder.BIG_ENDIAN).getInt(where); }
	public void setBigEndian32(int what) { bb.order(ByteOrder.BIG_ENDIAN).putInt(what); }
	public void setBigEndian32(int where, int what) { bb.order(ByteOrder.BIG_ENDIAN).putInt(where, what); }

	public void copyToByteArray(byte[] array, int where, int from, int length) {
		System.arraycopy(bb.array(), from, array, where, length);
	}

	public void copyFromByteArray(byte[] what, int offset, int to, int length) {
		System.arraycopy(what, offset, bb.array(), to, length);
	}

	public void copyToPacket(RdpPacket_Localised packet, int to, int from, int length) {
		System.arraycopy(bb.array(), from, packet.bb.array(), to, length);
	}

	public void copyFromPacket(RdpPacket_Localised packet, int from, int to, int length) {
		System.arraycopy(packet.bb.array(), from, bb.array(), to, length);
	}

	public int size() { return bb.capacity(); }
	public int capacity() { return bb.capacity(); }
	public int getPosition() { return bb.position(); }
	public void setPosition(int newPosition) { bb.position(newPosition); }
	public void incrementPosition(int where) { bb.position(bb.position() + where); }

	/** The whole backing array. */
	public byte[] getBytes() { return bb.array(); }

	/** A copy of length bytes from offset start. */
	public byte[] getBytes(int start, int length) {
		byte[] b = new byte[length];
		System.arraycopy(bb.array(), start, b, 0, length);
		return b;
	}
}

package com.drariria.rdpserver;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * This class is the base of Packet- classes, it can
 * distinguish between different layers, and is able to
 * copy data to and from arrays or other RdpPackets. It 
 * cannot read or write to a real mdeium, e.g. a file-
 * descriptor. For doing this, use RdpPacket_Localised.
 * 
 */
public abstract class RdpPacket implements Serializable {
	
	/**
	 * Slots for pushLayer, setHeader and getHeader; each one records the offset of one layer.
	 */
	public static final int MCS_HEADER = 1;
	public static final int SECURE_HEADER = 2;
	public static final int RDP_HEADER = 3;
	public static final int CHANNEL_HEADER = 4;
	
	static Logger logger = Logger.getLogger(RdpPacket.class);
	
	/**
	 * Get one byte at the current position.
	 * @return The byte
	 */
	public abstract int get8();
	 
	/**
	 * Get one byte at offset <code>where</code>
	 * @param where offset
	 * @return The byte
	 */
	public abstract int get8(int where);
	
	/**
	 * Write one byte at the current position.
	 * @param what The byte to be written
	 */
	public abstract void set8(int what);
	 
	/**
	 * Write one byte at offset <code>where</code>
	 * @param where offset
	 * @param what The byte to be written 
	 */
	public abstract void set8(int where, int what);
	
	/**
	 * Get one Little Endian word at the current position.
	 * @return The word
	 */
	public abstract int getLittleEndian16();
	
	/**
	 * Get one Little Endian word at offset <code>where</code>
	 * @param where offset
	 * @return The word
	 */
	public abstract int getLittleEndian16(int where);
	
	/**
	 * Write one Little Endian word at the current position.
	 * @param what The word to be written
	 */
	public abstract void setLittleEndian16(int what);
	
	/**
	 * Write one Little Endian word at offset <code>where</code>.
	 * @param where offset
	 * @param what The word to be written
	 */
	public abstract void setLittleEndian16(int where, int what);
	
	/**
	 * Get one Big Endian word at the current position.
	 * @return The word
	 */
	public abstract int getBigEndian16();
	
	/**
	 * Get one Big Endian word at offset <code>where</code>.
	 * @return The word
	 */
	public abstract int getBigEndian16(int where);
	
	/**
	 * Write one Big Endian word at the current position.
	 * @param what The word to be written
	 */
	public abstract void setBigEndian16(int what);
	
	/**
	 * Write one Big Endian word at offset <code>where</code>.
	 * @param where offset
	 * @param what The word to be written
	 */
	public abstract void setBigEndian16(int where, int what);
	
	/**
	 * Get one Little Endian double word at the current position.
	 * @return The double word
	 */
	public abstract int getLittleEndian32();
	
	/**
	 * Get one Little Endian double word at offset <code>where</code>.
	 * @param where offset
	 * @return The double word
	 */
	public abstract int getLittleEndian32(int where);
	
	/**
	 * Write one Little Endian double word at the current position.
	 * @param what The double word to be written
	 */
	public abstract void setLittleEndian32(int what);
	
	/**
	 * Write one Little Endian double word at offset <code>where</code>.
	 * @param where offset
	 * @param what The double word to be written
	 */
	public abstract void setLittleEndian32(int where , int what);
	
	/**
	 * Get one Big Endian double word at the current position.
	 * @return The double word
	 */
	public abstract int getBigEndian32();
	
	/**
	 * Get one Big Endian double word at offset <code>where</code>.
	 * @param where offset
	 * @return The double word
	 */
	public abstract int getBigEndian32(int where);
	
	/**
	 * Write one Big Endian double word at the current position.
	 * @param what The double word to be written
	 */
	public abstract void setBigEndian32(int what);
	
	/**
	 * Write one Big Endian double word at offset <code>where</code>.
	 * @param where offset
	 * @param what The double word to be written
	 */
	public abstract void setBigEndian32(int where, int what);
	
	/**
	 * Get data from the packet and write it to an array of byte at a 
	 * defined offset.
	 * @param array The array of byte where to write data
	 * @param where The offset at which to write
	 * @param from The offset where to read from the packet
	 * @param length The length of copied data
	 */
	public abstract void copyToByteArray(byte[] array,int where,int from,int length);
	
	/**
	 * Get data from an array of bytes and write it to the packet.
	 * @param what The array of byte what thas to be written to the packet
	 * @param offset The offset where to read from the array
	 * @param to The offset where to write in the packet
	 * @param length The length of data to be written
	 */
	public abstract void copyFromByteArray(byte[] what,int offset,int to,int length);
	
	/**
	 * Get data from another RdpPacket and write it to another RdpPacket at
	 * given offsets.
	 * @param packet The target packet
	 * @param to The write offset
	 * @param from The read offset
	 * @param length The length of copied data
	 */
	public abstract void copyToPacket(RdpPacket_Localised packet, int to, int from, int length);
	
	/**
	 * Get data from another RdpPacket and write it to this packet at
	 * given offsets.
	 * @param packet The source packet
	 * @param from The read offset at the source packet
	 * @param to The write offset at this packet
	 * @param length The length of the copied data
	 */
	public abstract void copyFromPacket(RdpPacket_Localised packet, int from, int to, int length);
	
	/**
	 * Get the length of data that is written to the packet, or is ready to be read.
	 * @return The length
	 */
	public abstract int size();
	
	/**
	 * Get current read/write position
	 * @return The current read/write position
	 */
	public abstract int getPosition();
	
	/**
	 * Set the current read/write position
	 * @param newPosition The new read/write position
	 */
	 public abstract void setPosition(int newPosition);
	 
	/**
	 * Deplace the current read/write position relatively to the current position
	 * @param where The relative offset to the current position
	 */ 
	 public abstract void incrementPosition(int where);
	
	/**
	 * Mark the pakcet as to be read one time to the end from the current position.
	 */
	public void markEnd(){
		end = getPosition();
	}
	
	/**
	 * Get the capacity of the packet
	 * @return The capacity of the packet
	 */
	 public abstract int capacity();
	
	/**
	 * Mark the packet as to be read one time to a defined offset.
	 * @param pos The limit to which the packet has to be read
	 */
	public void markEnd(int pos){
		// pos equal to capacity is allowed and only larger values throw. Negative values are not
		// checked.
		if(pos > capacity())
			throw new ArrayIndexOutOfBoundsException("Mark > size!");
		else
			end = pos;
	}

	/**
	 * Get the marked end of read
	 * @return The marked end of read
	 */
	public int getEnd(){
		return end;
	}
	
	/**
	 * Set header (mark the current offset to have access to it later) and
	 * increment the current read/write offset.<P>
	 * Valid headers : MCS_HEADER, SECURE_HEADER, RDP_HEADER, CHANNEL_HEADER
	 * @param which Wich header to set
	 * @param count The count to increment the offset
	 * @throws RdesktopException
	 */
	public void pushLayer(int which, int count) throws  RdesktopException {
		// The header offset is taken before advancing, so getHeader later returns the start of the
		// count bytes skipped here.
		setHeader(which);
		incrementPosition(count);
	}
	
	/**
	 * Get offset to a specific header
	 * Valide headers : MCS_HEADER, SECURE_HEADER, RDP_HEADER, CHANNEL_HEADER
	 * @param which Which header
	 * @return The offset to the header
	 * @throws RdesktopException
	 */
	public int getHeader(int which) throws RdesktopException {
		switch(which) {
			case MCS_HEADER:
				// A header that was never set returns -1.
				return mcs;
			case SECURE_HEADER:
				return secure;
			case RDP_HEADER:
				return rdp;
			case CHANNEL_HEADER:
				return channel;
			default:
				throw new RdesktopException("Wrong Header!");
		}
	}
		
	/**
	 * Set a specific header at the current offset
	 * Valide headers : MCS_HEADER, SECURE_HEADER, RDP_HEADER, CHANNEL_HEADER
	 * @param which Which header to set
	 * @throws RdesktopException
	 */
	public void setHeader(int which) throws RdesktopException {
		switch(which){
			case MCS_HEADER:
				mcs = getPosition();
				break;
			case SECURE_HEADER:
				secure = getPosition();
				break;
			case RDP_HEADER:
				rdp = getPosition();
				break;
			case CHANNEL_HEADER:
				channel = getPosition();
				break;
			default:
				throw new RdesktopException("Wrong Header!");
		}
	}
	
	/**
	 * Get the saved start offset
	 * @return The saved start offset
	 */
	public int getStart() {
		return start;
	}

	/**
	 * Set the saved start offset
	 * @param start The new start offset
	 */
	public void setStart(int start) {
		this.start = start;
	}

	/** Saved header- offsets. */
	protected int mcs = -1;
	protected int secure = -1;
	protected int rdp = -1;
	protected int channel = -1;
	
	/** Saved offsets inside the packet */
	protected int start = -1;
	/**
	 * start and end stay -1 until they are set.
	 */
	protected int end = -1;

	/** Writes a string as little-endian 16-bit chars followed by a 16-bit terminator */
	public void outUnicodeString(String text, int length) {
		int i = 0, j = 0;

		// Empty text writes only the terminator, whatever length is.
		if (text.length() != 0) {
			char[] cStr = text.toCharArray();

			// length is a byte count, and ceil(length/2) chars are written. For example, length 10
			// writes 5 chars (10 bytes) plus the 2-byte terminator, 12 bytes in total. text must
			// hold at least that many chars or the array index fails.
			while (i < length) {
				setLittleEndian16((short) cStr[j++]);
				i += 2;
			}

			setLittleEndian16(0);
		} else
			setLittleEndian16(0);
	}
	
	public void out_uint8p(String text, int length) {
		// getBytes() uses the platform default charset.
		byte[] bStr = text.getBytes();
		copyFromByteArray(bStr,0,getPosition(),bStr.length);
		// All encoded bytes are copied, but the position moves by length, so the two counts can
		// differ.
		incrementPosition(length);
	}
}

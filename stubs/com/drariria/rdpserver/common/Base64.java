package com.drariria.rdpserver.common;

/**
 * Stand-in for the RDP client's Base64 helper (served by no registry); hands the work to
 * java.util.Base64.
 */
public class Base64 {
	public static byte[] encode(byte[] data, int offset, int length) {
		return java.util.Base64.getEncoder().encode(java.util.Arrays.copyOfRange(data, offset, offset + length));
	}
}

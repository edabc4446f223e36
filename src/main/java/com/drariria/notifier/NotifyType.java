/*
 * Holds a bit set of enabled message kinds: setType ORs bits in and unsetType clears them.
 * Example: setType(REGULAR) then setType(QUIET) gives 5, with CONFIRM off.
 */
package com.drariria.notifier;

// 指设定支持的提醒类型 REGULAR, CONFIRM, QUIET不一定全部支持
public class NotifyType {
	// REGULAR 即提醒消息, CONFIRM 即需要应答的消息, QUIET 静默消息
	public static byte REGULAR = 1;
	public static byte CONFIRM = 2;
	public static byte QUIET = 4;
	/**
	 * All three bits, 1 | 2 | 4.
	 */
	private static byte ALL = 7;
	private byte typeSet = 0;

	public boolean isRegularSet() {
		return (typeSet & REGULAR) != 0;
	}

	public boolean isConfirmSet() {
		return (typeSet & CONFIRM) != 0;
	}

	public boolean isQuietSet() {
		return (typeSet & QUIET) != 0;
	}

	public void setType(byte type) {
		this.typeSet |= type;
	}

	public void unsetType(byte type) {
		this.typeSet &= (~type);
	}

	public void setAllTypes() {
		this.setType(ALL);
	}

	public void unsetAllTypes() {
		this.unsetType(ALL);
	}

}

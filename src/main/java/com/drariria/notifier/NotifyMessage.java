/*
 * Base for the three message kinds, recording the creation time in milliseconds. uid and isImId
 * are mutable so dispatchers can swap in a mapped IM ID.
 */
package com.drariria.notifier;

public abstract class NotifyMessage implements Cloneable {
	protected String uid;
	protected long startTime;
	protected String content;
	protected boolean isImId;
	protected int resentCount;

	public NotifyMessage(String uid, String content, boolean isImId) {
		this.uid = uid;
		this.content = content;
		this.isImId = isImId;
		this.startTime = System.currentTimeMillis();
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public long getStartTime() {
		return startTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getResentCount() {
		return resentCount;
	}

	/**
	 * A shallow copy from Object.clone; returns null if that throws.
	 */
	public NotifyMessage clone() {
		NotifyMessage cloneMessage = null;
		try {
			cloneMessage = (NotifyMessage) super.clone();
		} catch (CloneNotSupportedException e) {
			System.out.print("NotifyMessage clone error");
		}
		return cloneMessage;
	}

	public boolean isImId() {
		return isImId;
	}

	public void setImId(boolean isImId) {
		this.isImId = isImId;
	}

}

/*
 * A plain notification ordered by creation time, so per-user queues send the oldest first; equal
 * times compare as 0.
 */
package com.drariria.notifier;

public class NotifyRegularMessage extends NotifyMessage implements
		Comparable<NotifyRegularMessage> {

	public NotifyRegularMessage(String uid, String content, boolean isImId) {
		super(uid, content, isImId);
	}

	@Override
	public int compareTo(NotifyRegularMessage o) {
		if (startTime > o.getStartTime()) {
			return 1;
		} else if (startTime == o.getStartTime()) {
			return 0;
		} else {
			return -1;
		}
	}

}

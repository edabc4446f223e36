/*
 * A silent message ordered by creation time, earliest first in a PriorityQueue; equal times
 * compare as 0.
 */
package com.drariria.notifier;

public class NotifyQuietMessage extends NotifyMessage implements
		Comparable<NotifyQuietMessage> {

	public NotifyQuietMessage(String uid, String content, boolean isImId) {
		super(uid, content, isImId);

	}

	@Override
	public int compareTo(NotifyQuietMessage o) {
		if (startTime > o.getStartTime()) {
			return 1;
		} else if (startTime == o.getStartTime()) {
			return 0;
		} else {
			return -1;
		}
	}

}

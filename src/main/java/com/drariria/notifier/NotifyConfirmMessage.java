/*
 * A message that needs a reply. Its content gains a localized reply line quoting a generated
 * serial number, and it tracks an expiry time that drives resending. Ordering is by expiry, then
 * by creation time.
 */
package com.drariria.notifier;

import com.drariria.notifier.util.IdentifierUtil;
import com.drariria.notifier.util.LocaleUtils;

public class NotifyConfirmMessage extends NotifyMessage implements
		Comparable<NotifyConfirmMessage> {
	private int resendIntervalTime;
	private String sn;// 后面和消息体整合起来
	private long lastSentTime = this.startTime;
	/**
	 * Field initialisers run after super(...), so both start at the creation time. A new message
	 * becomes due on the first confirm pass after that millisecond.
	 */
	private long expiredTime = this.startTime;

	public NotifyConfirmMessage(String uid, String content, boolean isImId) {
		super(uid, content, isImId);

		sn = IdentifierUtil.generateSn();
		String baseContent = this.content;
		this.content = new StringBuilder(String.valueOf(baseContent))
				.append("\n\n")
				.append(LocaleUtils.getLocalizedString("message.confirm.reply"))
				.append("  \"").append(sn).append("\"").append("\n").toString();

	}

	public int getResentIntervalTime() {
		return resendIntervalTime;
	}

	public void setResentIntervalTime(int resentIntervalTime) {
		this.resendIntervalTime = resentIntervalTime;
	}

	public long getLastSentTime() {
		return this.lastSentTime;
	}

	public long getExpiredTime() {
		return this.expiredTime;
	}

	public synchronized void update() {
		long formerExpiredTime = this.expiredTime;
		// Example: an interval of 30000 at time 5000 gives an expiry of 35000, and lastSentTime
		// takes the old expiry.
		this.expiredTime = System.currentTimeMillis() + this.resendIntervalTime;
		this.lastSentTime = formerExpiredTime;
	}

	public String getSn() {
		return sn;
	}

	@Override
	public int compareTo(NotifyConfirmMessage o) {
		if (expiredTime > o.getExpiredTime()) {
			return 1;
		} else if (expiredTime == o.getExpiredTime()) {
			if (startTime > o.getStartTime()) {
				return 1;
			} else if (startTime == o.getStartTime())
				return 0;
		}
		return -1;
	}

}

package com.drariria.notifier.im;

import com.drariria.notifier.NotifyMessage;
import com.drariria.notifier.util.LocaleUtils;

/**
 * One instant message. Built from a queued notification (to its IM uid, titled with the localized
 * notifier title) or from an incoming chat message (from and body).
 */
public class Message
{
	private String from;
	private String to;
	private String subject;
	private String body;

	/**
	 * from stays null here. The recipient is the notification's uid and the subject is the
	 * localized "title" string.
	 */
	public Message(NotifyMessage notifyMessage)
	{
		this.to = notifyMessage.getUid();
		this.subject = LocaleUtils.getLocalizedString("title");
		this.body = notifyMessage.getContent();
	}

	/**
	 * The subject stays null, and XmppConnection puts it on outgoing packets as it is.
	 */
	public Message(String from, String to, String body)
	{
		this.from = from;
		this.to = to;
		this.body = body;
	}

	public String getFrom()
	{
		return from;
	}

	public String getTo()
	{
		return to;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getBody()
	{
		return body;
	}
}

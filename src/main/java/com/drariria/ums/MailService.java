package com.drariria.ums;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends the mail messages of UMSService over SMTP through the configured mail server.
 */
public class MailService {
	private final Session session;
	private String from;
	private String to;

	private MailService(Session session) {
		this.session = session;
	}

	/**
	 * mailServer is "host" or "host:port"; with auth the user name and password log in to it.
	 */
	public static MailService getInstance(String mailServer, final String userName, final String passwd,
			boolean auth) {
		Properties props = new Properties();
		// Only the first colon separates host from port. Without a colon, the session's default
		// SMTP port applies.
		int i = mailServer.indexOf(':');
		props.put("mail.smtp.host", i < 0 ? mailServer : mailServer.substring(0, i));
		if (i >= 0)
			props.put("mail.smtp.port", mailServer.substring(i + 1));
		props.put("mail.smtp.auth", String.valueOf(auth));
		// The authenticator is installed only when auth is true. The session asks it for the user
		// name and password when it connects.
		Session session = auth ? Session.getInstance(props, new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(userName, passwd);
			}
		}) : Session.getInstance(props);
		return new MailService(session);
	}

	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * One or more receivers, separated by commas.
	 */
	public void setTo(String to) {
		this.to = to;
	}

	/**
	 * setFrom and setTo must be called first. to may list several addresses separated by commas.
	 * Subject and body are both sent as UTF-8.
	 */
	public void sendHtml(String subject, String html) throws Exception {
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(from));
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		msg.setSubject(subject, "UTF-8");
		msg.setContent(html, "text/html;charset=UTF-8");
		Transport.send(msg);
	}
}

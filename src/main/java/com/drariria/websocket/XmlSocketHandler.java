/*
 * Accumulates each session's incoming bytes as UTF-8 text in a session attribute until it holds
 * the policy request. It then writes the policy and closes after the flush.
 */
package com.drariria.websocket;

import java.nio.charset.StandardCharsets;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

/**
 * Answers a socket policy request ("&lt;policy-file-request/&gt;") with a cross-domain policy
 * that lets clients open sockets to any port, then closes the connection.
 */
public class XmlSocketHandler extends IoHandlerAdapter {
	private static final String REQUEST = "<policy-file-request/>";
	private static final String POLICY = "<?xml version=\"1.0\"?>"
			+ "<cross-domain-policy><allow-access-from domain=\"*\" to-ports=\"*\" /></cross-domain-policy>\0";
	private static final String RECEIVED = "received";

	public void sessionCreated(IoSession session) {
		session.getConfig().setReadBufferSize(Constents.SOCKET_BUFFER_SIZE);
	}

	public void messageReceived(IoSession session, Object message) {
		IoBuffer in = (IoBuffer) message;
		byte[] bytes = new byte[in.remaining()];
		in.get(bytes);
		// One request may arrive split over several reads, so text is appended across calls.
		StringBuilder received = (StringBuilder) session.getAttribute(RECEIVED);
		if (received == null) {
			received = new StringBuilder();
			session.setAttribute(RECEIVED, received);
		}
		received.append(new String(bytes, StandardCharsets.UTF_8));
		if (received.indexOf(REQUEST) >= 0) {
			byte[] policy = POLICY.getBytes(StandardCharsets.UTF_8);
			session.write(IoBuffer.wrap(policy));
			session.closeOnFlush();
		} else if (received.indexOf("\0") >= 0 || received.length() > Constents.SOCKET_BUFFER_SIZE) {
			session.closeNow();
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause) {
		// Any error closes the session at once.
		session.closeNow();
	}
}

package com.drariria.sso.ticket;

import java.util.ArrayList;
import java.util.List;

/**
 * A ticket-granting ticket given to a service (the proxy) that validated a service ticket, so it
 * can ask for proxy tickets on the user's behalf. It expires with the ticket that granted the
 * validated one.
 */
public class ProxyGrantingTicket extends TicketGrantingTicket {
	private final ServiceTicket parent;
	private final String proxyService;

	public ProxyGrantingTicket(ServiceTicket parent, String proxyService) {
		// The user is the one the validated service ticket was issued for.
		super(parent.getUsername());
		this.parent = parent;
		this.proxyService = proxyService;
	}

	/**
	 * The chain of proxies, nearest first: this ticket's proxy, then those of the proxy ticket it
	 * was granted through, if any.
	 */
	public List getProxies() {
		List<Object> list = new ArrayList<Object>();
		list.add(proxyService);
		// A plain ServiceTicket parent ends the chain, giving a single entry.
		if (parent instanceof ProxyTicket) {
			list.addAll(((ProxyTicket) parent).getProxies());
		}
		return list;
	}

	@Override
	public boolean isExpired() {
		// Expires through its own expire(), or when the validated ticket's grantor has expired.
		// Sign-out therefore reaches down through the proxies.
		return super.isExpired() || !parent.isValid();
	}
}

package com.drariria.sso.ticket;

/**
 * Holds the service tickets of one class (ServiceTicket or ProxyTicket). A ticket can be
 * validated once, within the timeout, and only while its granting ticket has not expired.
 */
public class ServiceTicketCache extends OTUTicketCache {
	private final Class<? extends ServiceTicket> ticketType;

	/**
	 * @param timeout seconds a ticket stays valid
	 */
	public ServiceTicketCache(Class<? extends ServiceTicket> ticketType, int timeout) {
		super(timeout);
		this.ticketType = ticketType;
	}

	@Override
	protected String getTicketPrefix() {
		// Any type other than ProxyTicket gets the ST prefix.
		return ticketType == ProxyTicket.class ? "PT" : "ST";
	}

	/**
	 * @throws TicketException when the ticket is not of this cache's class
	 */
	@Override
	public String addTicket(Ticket t) throws TicketException {
		// The class must match exactly, so a ProxyTicket is refused by an ST cache and the
		// reverse.
		if (t == null || t.getClass() != ticketType) {
			throw new TicketException("ticket is not a " + ticketType.getName());
		}
		return super.addTicket(t);
	}

	@Override
	protected boolean isExpired(Ticket t) {
		// A ticket whose grantor has expired counts as gone even within the timeout. The cast
		// holds because addTicket admits only ticketType.
		return !((ServiceTicket) t).isValid();
	}
}

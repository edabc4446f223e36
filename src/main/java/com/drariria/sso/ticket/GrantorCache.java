package com.drariria.sso.ticket;

/**
 * Holds the granting tickets of one class (TicketGrantingTicket or ProxyGrantingTicket). A
 * ticket times out when it has not been used for the timeout, and is gone at once when expired.
 */
public class GrantorCache extends ActiveTicketCache {
	private final Class<? extends TicketGrantingTicket> ticketType;

	/**
	 * @param timeout seconds of inactivity after which a ticket times out
	 */
	public GrantorCache(Class<? extends TicketGrantingTicket> ticketType, int timeout) {
		super(timeout);
		this.ticketType = ticketType;
	}

	@Override
	protected String getTicketPrefix() {
		// Any type other than ProxyGrantingTicket gets the TGT prefix.
		return ticketType == ProxyGrantingTicket.class ? "PGT" : "TGT";
	}

	/**
	 * @throws TicketException when the ticket is not of this cache's class
	 */
	@Override
	public String addTicket(Ticket t) throws TicketException {
		// The class must match exactly. A ProxyGrantingTicket, though a TicketGrantingTicket, is
		// refused by a TGT cache.
		if (t == null || t.getClass() != ticketType) {
			throw new TicketException("ticket is not a " + ticketType.getName());
		}
		return super.addTicket(t);
	}

	@Override
	public synchronized Ticket getTicket(String ticketId) {
		// Only a ticket that is returned has its clock restarted, so each use extends its time by
		// the full timeout.
		Ticket t = super.getTicket(ticketId);
		if (t != null) {
			touch(ticketId);
		}
		return t;
	}

	@Override
	protected boolean isExpired(Ticket t) {
		// The cast holds because addTicket admits only ticketType.
		return ((TicketGrantingTicket) t).isExpired();
	}
}

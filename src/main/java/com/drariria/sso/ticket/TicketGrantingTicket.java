package com.drariria.sso.ticket;

/**
 * The ticket a signed-in user holds (in the ticket-granting cookie); it grants service tickets
 * until it is expired by a sign-out or times out in its GrantorCache.
 */
public class TicketGrantingTicket extends Ticket {
	private final String username;
	/**
	 * Volatile, so an expire() on one thread is seen by caches checking on others.
	 */
	private volatile boolean expired = false;

	public TicketGrantingTicket(String username) {
		this.username = username;
	}

	@Override
	public String getUsername() {
		return username;
	}

	/** Ends the ticket, for example at sign-out; its caches then no longer return it. */
	public void expire() {
		// One way: nothing here sets it back.
		expired = true;
	}

	public boolean isExpired() {
		return expired;
	}
}

package com.drariria.sso.ticket;

/**
 * A one-time ticket that lets one service validate a user; it is issued by a
 * TicketGrantingTicket and is valid only while that ticket is.
 */
public class ServiceTicket extends Ticket {
	private final TicketGrantingTicket grantor;
	private final String service;
	private final boolean fromNewLogin;

	/**
	 * @param fromNewLogin true when the user just typed the password, false when the ticket
	 *            comes from an existing sign-in
	 */
	public ServiceTicket(TicketGrantingTicket t, String service, boolean fromNewLogin) {
		// t must not be null: getUsername and isValid read it.
		this.grantor = t;
		this.service = service;
		this.fromNewLogin = fromNewLogin;
	}

	@Override
	public String getUsername() {
		return grantor.getUsername();
	}

	public TicketGrantingTicket getGrantor() {
		return grantor;
	}

	public String getService() {
		return service;
	}

	public boolean isFromNewLogin() {
		return fromNewLogin;
	}

	/** True while the granting ticket has not expired. */
	public boolean isValid() {
		// Depends only on the grantor, not on the ticket's age or use.
		return !grantor.isExpired();
	}
}

package com.drariria.sso.ticket;

/**
 * Holds the login tickets the sign-in page carries, so that a login form is accepted only once
 * and only within the timeout after the page was served.
 */
public class LoginTicketCache extends OTUTicketCache {

	/**
	 * @param timeout seconds a login ticket stays valid
	 */
	public LoginTicketCache(int timeout) {
		super(timeout);
	}

	@Override
	protected String getTicketPrefix() {
		return "LT";
	}

	/** Issues a new login ticket and returns its id. */
	public String addTicket() throws TicketException {
		// Every call makes a new LoginTicket, so each served page carries its own id.
		return addTicket(new LoginTicket());
	}
}

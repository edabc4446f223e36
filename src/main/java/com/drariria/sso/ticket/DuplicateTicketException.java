package com.drariria.sso.ticket;

/**
 * A DuplicateTicketException signals that a
 * ticket ID is already associated with a
 * Ticket object in a TicketCache.
 *
 */
public class DuplicateTicketException extends TicketException {
    /**
     * Carries no message; the exception type alone reports the duplicate ID.
     */
    public DuplicateTicketException() { }

}

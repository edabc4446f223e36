package com.drariria.sso.ticket;

/**
 * An InvalidTicketException signals that there
 * is no valid Ticket object cached under
 * a ticket ID.
 *
 */
public class InvalidTicketException extends TicketException {
    public InvalidTicketException() { }

    /**
     * The ticket ID becomes the exception message, naming the failed lookup.
     */
    public InvalidTicketException(String ticketId) {
        super(ticketId);
    }
}

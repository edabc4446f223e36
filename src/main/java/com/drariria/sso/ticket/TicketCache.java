package com.drariria.sso.ticket;

/**
 * Interface for classes which implement a ticket cache. Supports
 * methods to add, retrieve and delete tickets. Tickets are
 * referred to by their ID.
 *
 */
public interface TicketCache {
 
    /**
     * Returns the ID the ticket is stored under; failures surface as TicketException.
     */
    String addTicket(Ticket lt) throws TicketException;

    Ticket getTicket(String ticketId);
    void deleteTicket(String ticketId);
}

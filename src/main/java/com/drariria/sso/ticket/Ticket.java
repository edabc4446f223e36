package com.drariria.sso.ticket;

/**
 * The Ticket class is a base class for holding
 * information associated with different types
 * of central authentication tickets.
 *
 * All tickets expose the username of 
 * the user holding the ticket.
 */
public abstract class Ticket { 
    /**
     * Subclasses may return null; LoginTicket always does.
     */
    public abstract String getUsername();

}

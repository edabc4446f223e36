package com.drariria.sso.ticket;

/**
 * One-Time-Use TicketCache. After getTicket is called, the ticket
 * is deleted.
 *
 */
public abstract class OTUTicketCache extends ActiveTicketCache {
    /**
     * Constructor.
     *
     * @param millis Tolerance for the ticket.
     */
    public OTUTicketCache(int millis) {
        super(millis);
    }

    /**
     * Get the ticket, and delete the ticket.
     *
     * @param ticketId Identifier of the ticket to retrieve.
     * @return a Ticket object or null if no object is found.
     */
    public Ticket getTicket(java.lang.String ticketId) {
        // The ticket is fetched before it is deleted, since deleting first would lose it. The
        // delete runs even when the lookup finds nothing, so each ID is answered at most once.
        Ticket t = super.getTicket(ticketId);
        deleteTicket(ticketId);
        return t;
    }
}

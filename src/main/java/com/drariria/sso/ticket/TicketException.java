package com.drariria.sso.ticket;

/**
 * A TicketException is generated when problems arise
 * during TicketCache operation.
 *
 */
public class TicketException extends java.lang.Exception{
    public TicketException() {
        super();
    }

    /**
     * The string becomes the exception message; InvalidTicketException passes a ticket ID here.
     */
    public TicketException(String s) {
        super(s);
    }
}

/*
 * Ticket subclass with no state; getUsername always returns null.
 */
package com.drariria.sso.ticket;

public class LoginTicket extends Ticket {

    public String getUsername() {
        return null;
    }
}

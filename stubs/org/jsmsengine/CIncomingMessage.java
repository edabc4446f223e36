package org.jsmsengine;

import java.util.Date;

/**
 * Stand-in for jSMSEngine's received SMS (the GSM modem library is served by no registry).
 */
public class CIncomingMessage {
    private final String originator;
    private final String text;
    private final Date date;

    public CIncomingMessage(String originator, String text, Date date) {
        this.originator = originator;
        this.text = text;
        this.date = date;
    }

    public String getOriginator() {
        return originator;
    }

    public String getText() {
        return text;
    }

    public Date getDate() {
        return date;
    }
}

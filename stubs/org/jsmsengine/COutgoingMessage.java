package org.jsmsengine;

/**
 * Stand-in for jSMSEngine's outgoing SMS (the GSM modem library is served by no registry).
 */
public class COutgoingMessage {
    private final String recipient;
    private final String text;
    private int messageEncoding;

    public COutgoingMessage(String recipient, String text) {
        this.recipient = recipient;
        this.text = text;
    }

    public void setMessageEncoding(int messageEncoding) {
        this.messageEncoding = messageEncoding;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getText() {
        return text;
    }
}

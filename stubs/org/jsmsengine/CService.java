package org.jsmsengine;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for jSMSEngine's CService, the driver of a GSM modem on a serial port (no registry
 * serves it, and no modem is attached). Each port name is one in-memory modem: sent messages are
 * kept in its sent list, and messages handed to deliver() wait in its store until read and
 * deleted, as on a SIM.
 */
public class CService {
    private static final Map<String, Modem> MODEMS = new ConcurrentHashMap<String, Modem>();

    private final String port;
    private boolean connected;

    /**
     * The baud rate, manufacturer and model are ignored here, while jSMSEngine uses them to open
     * and drive the serial modem.
     */
    public CService(String port, int baudRate, String manufacturer, String model) {
        this.port = port;
    }

    public void connect() {
        modem(port);
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean getConnected() {
        return connected;
    }

    /**
     * The SMSC number is dropped in this stub, while jSMSEngine keeps it for sending.
     */
    public void setSmscNumber(String smscNumber) {
    }

    public boolean sendMessage(COutgoingMessage message) {
        if (!connected)
            throw new IllegalStateException("Not connected to " + port);
        if (message.getRecipient() == null || message.getRecipient().length() == 0)
            return false;
        modem(port).sent.add(message);
        return true;
    }

    /**
     * Copies the messages in the modem's store into the list; the class argument is ignored.
     */
    public void readMessages(LinkedList<CIncomingMessage> messages, int messageClass) {
        if (!connected)
            throw new IllegalStateException("Not connected to " + port);
        messages.addAll(modem(port).store);
    }

    public void deleteMessage(CIncomingMessage message) {
        if (!connected)
            throw new IllegalStateException("Not connected to " + port);
        modem(port).store.remove(message);
    }

    /**
     * The network side: an SMS from originator arrives at the modem on port.
     */
    public static void deliver(String port, String originator, String text) {
        modem(port).store.add(new CIncomingMessage(originator, text, new Date()));
    }

    /**
     * The messages the modem on port has sent so far.
     */
    public static List<COutgoingMessage> sent(String port) {
        return new ArrayList<COutgoingMessage>(modem(port).sent);
    }

    private static Modem modem(String port) {
        return MODEMS.computeIfAbsent(port, p -> new Modem());
    }

    private static class Modem {
        final List<COutgoingMessage> sent = new java.util.concurrent.CopyOnWriteArrayList<COutgoingMessage>();
        final List<CIncomingMessage> store = new java.util.concurrent.CopyOnWriteArrayList<CIncomingMessage>();
    }
}

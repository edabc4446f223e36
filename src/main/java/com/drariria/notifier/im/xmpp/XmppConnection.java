/*
 * Adapts a Smack XMPPConnection to the notifier's Connection interface. The constructor builds the
 * Smack connection and registers a message listener. login connects when needed, adds a close
 * listener once and logs in, after which sendMessage can send chat packets. Incoming chat messages
 * with a body become Message objects for every registered MessageListener, and Smack close events
 * go to every ConnectionListener. Both listener lists are copy-on-write, so they can change while
 * callbacks run through them.
 */
package com.drariria.notifier.im.xmpp;

import com.drariria.notifier.im.Connection;
import com.drariria.notifier.im.ConnectionConfiguration;
import com.drariria.notifier.im.ConnectionImException;
import com.drariria.notifier.im.ConnectionListener;
import com.drariria.notifier.im.ImException;
import com.drariria.notifier.im.Message;
import com.drariria.notifier.im.MessageListener;
import com.drariria.notifier.im.User;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;

/**
 * XMPP connection on Smack: logs in with the configured user, sends chat messages and hands
 * incoming chat messages and connection closes to the registered listeners.
 */
public class XmppConnection implements Connection {
    /**
     * Resource used at login when the user is not an XmppUser or gives no resource of its own.
     */
    private static final String DEFAULT_RESOURCE = "Smack";

    private XmppConnectionConfiguration configuration;
    private XMPPConnection connection;
    /**
     * Set once the Smack close listener is registered, so connecting again through login never
     * adds a second one that would forward each close twice.
     */
    private boolean connectionListenerAdded;
    private Collection<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
    private Collection<MessageListener> messageListeners = new CopyOnWriteArrayList<MessageListener>();

    public XmppConnection(XmppConnectionConfiguration configuration) {
        this.configuration = configuration;
        // Without a service name the host also names the XMPP service.
        org.jivesoftware.smack.ConnectionConfiguration smackConfiguration = configuration.getServiceName() == null
                ? new org.jivesoftware.smack.ConnectionConfiguration(configuration.getHost(), configuration.getPort())
                : new org.jivesoftware.smack.ConnectionConfiguration(configuration.getHost(), configuration.getPort(),
                        configuration.getServiceName());
        // The dispatchers restart on their own after connectionClosedOnError.
        smackConfiguration.setReconnectionAllowed(false);
        connection = new XMPPConnection(smackConfiguration);
        // The type filter lets only Smack Message packets through, which is what makes the cast
        // below hold.
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                org.jivesoftware.smack.packet.Message in = (org.jivesoftware.smack.packet.Message) packet;
                // Messages without a body have nothing to deliver and are dropped; the subject is
                // not passed on either.
                if (in.getBody() == null)
                    return;
                Message message = new Message(in.getFrom(), in.getTo(), in.getBody());
                for (MessageListener listener : messageListeners) {
                    listener.processMessage(message);
                }
            }
        }, new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class));
    }

    public void login() throws ConnectionImException {
        User user = configuration.getUser();
        String resource = null;
        if (user instanceof XmppUser)
            resource = ((XmppUser) user).getResource();
        try {
            // Connecting only when disconnected lets login run on a connection that is already
            // open without reconnecting it.
            if (!connection.isConnected()) {
                connection.connect();
                if (!connectionListenerAdded) {
                    connection.addConnectionListener(new AbstractConnectionListener() {
                        public void connectionClosed() {
                            for (ConnectionListener listener : connectionListeners)
                                listener.connectionClose();
                        }

                        public void connectionClosedOnError(Exception e) {
                            for (ConnectionListener listener : connectionListeners)
                                listener.connectionClosedOnError(e);
                        }
                    });
                    connectionListenerAdded = true;
                }
            }
            // A null resource falls back to the default, so a plain User logs in with the resource
            // Smack.
            connection.login(user.getUserName(), user.getPassword(), resource == null ? DEFAULT_RESOURCE : resource);
        } catch (XMPPException e) {
            // Any XMPP failure from connect or login reaches the caller as ConnectionImException.
            throw new ConnectionImException(e);
        }
    }

    public void logout() throws ConnectionImException {
        // Logging out only closes the connection; the next login connects it again.
        disconnect();
    }

    public void disconnect() {
        if (connection.isConnected())
            connection.disconnect();
    }

    public User getUser() {
        return configuration.getUser();
    }

    public ConnectionConfiguration getConfiguration() {
        return configuration;
    }

    public void sendMessage(Message message) throws ImException {
        org.jivesoftware.smack.packet.Message out = new org.jivesoftware.smack.packet.Message(message.getTo(),
                org.jivesoftware.smack.packet.Message.Type.chat);
        out.setSubject(message.getSubject());
        out.setBody(message.getBody());
        try {
            // Smack's sendPacket throws IllegalStateException when not connected; it becomes a
            // ConnectionImException like the other connection failures.
            connection.sendPacket(out);
        } catch (IllegalStateException e) {
            throw new ConnectionImException(e);
        }
    }

    public void addConnectionListener(ConnectionListener listener) {
        // A null listener is ignored; adding the same one twice makes it receive each event twice.
        if (listener != null)
            connectionListeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        // Removes one occurrence; removing an absent listener does nothing.
        connectionListeners.remove(listener);
    }

    public void addMessageListener(MessageListener listener) {
        if (listener != null)
            messageListeners.add(listener);
    }

    public void removeMessageListener(MessageListener listener) {
        messageListeners.remove(listener);
    }
}

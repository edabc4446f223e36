/*
 * Checks XmppDispatcher end to end against a minimal XMPP server that the test runs on a loopback
 * socket. Before each test a daemon thread accepts one connection and answers the stream header
 * and iq requests, queues every incoming message stanza, and lets the test thread write stanzas
 * back through send. configure builds a notifier from properties, and after each test the socket
 * is closed and the notifiers are removed. A second test uses a real server on port 5222 when one
 * is running.
 */
package com.drariria.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drariria.notifier.im.xmpp.XmppConnection;
import com.drariria.notifier.im.xmpp.XmppConnectionConfiguration;
import com.drariria.notifier.im.xmpp.XmppUser;
import com.drariria.notifier.util.GlobalUtils;
import com.drariria.notifier.util.PropertiesConfigurator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * A notification goes through NotifierManager and the XmppDispatcher (Smack) to a small XMPP
 * server on 127.0.0.1; the receiver's reply with the serial number ends the confirm resending.
 */
public class XmppDispatcherTest {
    /**
     * Matches one whole iq, message or presence element at the start of the buffer, either
     * self-closed or up to its matching close tag through the backreference. The lazy match stops
     * at the first close tag.
     */
    private static final Pattern STANZA = Pattern.compile("^\\s*<(iq|message|presence)\\b[^>]*?(/>|>.*?</\\1>)", Pattern.DOTALL);
    private static final Pattern ID = Pattern.compile("\\bid=[\"']([^\"']*)[\"']");

    private ServerSocket server;
    /**
     * Set by the server thread and read by the test thread through send, hence volatile.
     */
    private volatile OutputStream client;
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();

    @Before
    public void startServer() throws Exception {
        // Port 0 asks for a free ephemeral port, which tests read back with getLocalPort.
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // Accepts a single connection, so each test gets one dispatcher session.
        Thread t = new Thread(() -> {
            try (Socket s = server.accept()) {
                serve(s);
            } catch (Exception e) {
                // closed at the end of the test
            }
        });
        // Daemon, so a thread still blocked in accept or read cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        // Clears the configured notifiers so the next test starts from an empty manager.
        NotifierManager.removeAllNotifiers();
    }

    /** Old-style stream (no features), non-SASL login, every other iq answered with an empty result. */
    private void serve(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        client = s.getOutputStream();
        StringBuilder buf = new StringBuilder();
        boolean open = false;
        byte[] b = new byte[8192];
        int n;
        // Reads until the client closes. A stanza split across reads waits in buf until the rest
        // arrives.
        while ((n = in.read(b)) > 0) {
            buf.append(new String(b, 0, n, StandardCharsets.UTF_8));
            if (!open) {
                int i = buf.indexOf("<stream:stream");
                int end = i < 0 ? -1 : buf.indexOf(">", i);
                if (end < 0)
                    continue;
                // Drops everything up to the end of the client's stream header before stanzas are
                // matched.
                buf.delete(0, end + 1);
                open = true;
                // The reply header has no stream features, which steers the client to the old
                // non-SASL login.
                send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' "
                        + "xmlns:stream='http://etherx.jabber.org/streams' id='t1' from='localhost'>");
            }
            Matcher m;
            // Takes complete stanzas off the front of the buffer one by one and leaves any partial
            // tail.
            while ((m = STANZA.matcher(buf)).find()) {
                String stanza = m.group(), kind = m.group(1);
                buf.delete(0, m.end());
                if (kind.equals("message")) {
                    messages.add(stanza);
                } else if (kind.equals("iq") && !stanza.contains("type=\"result\"")) {
                    Matcher id = ID.matcher(stanza);
                    id.find();
                    // The auth get is answered with empty username, password and resource fields,
                    // and the auth set that follows gets an empty result.
                    if (stanza.contains("jabber:iq:auth") && stanza.contains("type=\"get\""))
                        send("<iq type='result' id='" + id.group(1) + "'><query xmlns='jabber:iq:auth'>"
                                + "<username/><password/><resource/></query></iq>");
                    else
                        send("<iq type='result' id='" + id.group(1) + "'/>");
                }
            }
        }
    }

    /**
     * Synchronized because the server thread and the test thread both write to the client stream.
     */
    private synchronized void send(String xml) throws Exception {
        client.write(xml.getBytes(StandardCharsets.UTF_8));
        client.flush();
    }

    /**
     * Builds the properties under notifier.NAME. keys for a notifier with both regular and confirm
     * types and one XmppDispatcher, configures the manager from them, and returns the named
     * notifier.
     */
    private Notifier configure(String name, String address, int port, String password) {
        HashMap<String, String> p = new HashMap<String, String>();
        p.put("notifier.allNotifiers", name);
        p.put("notifier." + name + ".notifyType", "regular,confirm");
        p.put("notifier." + name + ".dispatchers", "XmppDispatcher");
        p.put("notifier." + name + ".XmppDispatcher.serverAddress", address);
        p.put("notifier." + name + ".XmppDispatcher.serverPort", String.valueOf(port));
        p.put("notifier." + name + ".XmppDispatcher.senderUid", "notify");
        p.put("notifier." + name + ".XmppDispatcher.senderPassword", password);
        p.put("notifier." + name + ".XmppDispatcher.confirmResendIntervalTime", "60000");
        GlobalUtils.setConfigured(true);
        new PropertiesConfigurator(p).configure();
        return NotifierManager.getNotifier(name);
    }

    @Test
    public void confirmNotificationIsSentAndAcknowledged() throws Exception {
        Notifier notifier = configure("xmpp", "127.0.0.1", server.getLocalPort(), "secret");
        assertNotNull(notifier);
        assertTrue(notifier.confirm("bob@localhost", "disk full", true));

        String sent = messages.poll(20, TimeUnit.SECONDS);
        assertNotNull("no message reached the XMPP server", sent);
        assertTrue(sent, sent.contains("to=\"bob@localhost\"") && sent.contains("disk full"));
        // Takes the serial number from the body, either quoted as &quot;17&quot; (group 1) or as
        // "17" just before </body> (group 2).
        Matcher sn = Pattern.compile("&quot;(\\d+)&quot;|\"(\\d+)\"\\s*</body>").matcher(sent);
        assertTrue(sent, sn.find());
        String serial = sn.group(1) != null ? sn.group(1) : sn.group(2);

        ImDispatcherSkeleton dispatcher = (ImDispatcherSkeleton) notifier.getDispatcherByName("XmppDispatcher");
        // Confirm messages wait per receiver address until a reply carrying their serial arrives.
        PriorityQueue<NotifyMessage> queue = dispatcher.confirmMessages.get("bob@localhost");
        assertEquals(1, queue.size());
        // The receiver answers with the serial number; the message leaves the resend queue.
        send("<message from='bob@localhost/phone' to='notify@localhost/Smack' type='chat'><body>" + serial + "</body></message>");
        // Polls for up to 50 × 100 ms, five seconds in all, because the reply is handled on the
        // dispatcher's own thread.
        for (int i = 0; i < 50 && !queue.isEmpty(); i++)
            Thread.sleep(100);
        assertTrue(queue.isEmpty());
    }

    /**
     * Two notices reach their user on the Prosody server of this machine (src/test/resources/xmpp/prosody.sh:
     * host localhost on 127.0.0.1:5222, users notify and alice); skipped when no XMPP server listens there.
     */
    @Test
    public void regularNoticesReachTheirUserOnProsody() throws Exception {
        // Only probes the port; the socket closes at once.
        try (Socket probe = new Socket("127.0.0.1", 5222)) {
        } catch (IOException e) {
            // Marks the test as skipped, not failed, when nothing listens.
            Assume.assumeNoException("no XMPP server on 127.0.0.1:5222", e);
        }
        BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        XmppConnection alice = new XmppConnection(new XmppConnectionConfiguration("localhost", 5222, null,
                new XmppUser("alice", "alice")));
        // Listens before login so no early message is missed, and keeps bodies in arrival order.
        alice.addMessageListener(m -> received.add(m.getBody()));
        alice.login();
        try {
            Notifier notifier = configure("prosody", "localhost", 5222, "notify");
            assertTrue(notifier.regular("alice@localhost", "report ready", true));
            assertTrue(notifier.regular("alice@localhost", "disk full", true));
            // Expects the notices in the order they were sent.
            assertEquals("report ready", received.poll(20, TimeUnit.SECONDS));
            assertEquals("disk full", received.poll(20, TimeUnit.SECONDS));
        } finally {
            alice.disconnect();
        }
    }

    @Test
    public void notifierWithoutDispatchersIsNotCreated() {
        // Names a notifier but gives it no dispatcher keys, so the manager creates none and
        // reports that it is not usable.
        HashMap<String, String> p = new HashMap<String, String>();
        p.put("notifier.allNotifiers", "broken");
        new PropertiesConfigurator(p).configure();
        assertNull(NotifierManager.getNotifier("broken"));
        assertFalse(NotifierManager.isUsable());
    }
}

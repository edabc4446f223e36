/*
 * Runs a small TPKT listener in a daemon thread as the terminal server and starts the gateway from
 * the web application's config. It stores an integration and an instance that point at that
 * listener, then talks to the gateway over a WebSocket as the browser would. Two queues join the
 * threads. The listener puts each TPKT body after the first into fromGateway, and the WebSocket
 * listener puts each text frame into toBrowser. The test reads both queues in arrival order, with
 * timeouts.
 */
package com.drariria.rdpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdedex.EasyConnection;
import com.evdedex.core.KingleSystem;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The RDP gateway as RdpServiceTester's main starts it: a browser client on 127.0.0.1 opens a session
 * for an integration instance, the gateway connects to the terminal server (a TPKT listener on
 * 127.0.0.1), relays its packets to the client, maps the client's keys with the integration's
 * keyboard layout, and logs the seamless session off on exit.
 */
public class RDPServerTest {
    /**
     * Bodies of the TPKT packets the gateway sends after its first; the listener thread fills it
     * and the test polls it.
     */
    private final BlockingQueue<byte[]> fromGateway = new LinkedBlockingQueue<byte[]>();
    /**
     * Body of the gateway's first packet; volatile because the listener thread writes it and the
     * test thread reads it.
     */
    private volatile String cookie = "";

    private void terminalServer(ServerSocket ss) {
        try (Socket s = ss.accept()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            cookie = new String(readTpkt(in), StandardCharsets.US_ASCII);
            out.write(new byte[] { 3, 0, 0, 11, 6, (byte) 0xD0, 0, 0, 0x12, 0x34, 0 }); // connection confirm
            out.write(new byte[] { 3, 0, 0, 8, 2, (byte) 0xF0, (byte) 0x80, 0x42 }); // one data packet
            out.flush();
            // Loops until a read fails, as when the gateway closes the connection; the exception
            // then ends the thread quietly.
            while (true)
                fromGateway.add(readTpkt(in));
        } catch (Exception e) {
            // link closed
        }
    }

    private static byte[] readTpkt(DataInputStream in) throws Exception {
        // Skips the first two header bytes; the next two, read big-endian, give the packet length
        // including the 4 header bytes.
        in.readUnsignedByte();
        in.readUnsignedByte();
        // For the data packet written above, a length of 8 leaves a 4-byte body, 2, F0, 80, 42,
        // which is what the browser receives in Base64. A length below 4 gives a negative array
        // size and throws.
        byte[] body = new byte[in.readUnsignedShort() - 4];
        in.readFully(body);
        return body;
    }

    @Test
    public void browserDrivesSessionThroughGateway() throws Exception {
        // Port 0 lets the system pick a free port; it is stored as hostport in the instance row so
        // the gateway connects here.
        ServerSocket ts = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> terminalServer(ts));
        // Daemon, so the blocking listener cannot keep the JVM alive after the test.
        t.setDaemon(true);
        t.start();

        // the gateway as its tester's main starts it from the shipped config: RDPServer on port 8787, path /rdp
        RdpServiceTester.main(new String[] { new File("src/main/webapp/WEB-INF/kingle.xml").getAbsolutePath() });
        EasyConnection con = KingleSystem.getConnection("plat");
        try {
            // Deleting both rows first lets the test run again without primary key clashes.
            con.exec("DELETE FROM $[plat].integrate_base WHERE object_id=?", new String[] { "rdp-test" });
            con.exec("DELETE FROM $[plat].integrate_instance WHERE integrate_id=?", new String[] { "rdp-test" });
            con.exec("INSERT INTO $[plat].integrate_base (object_id,logic_name,phy_name,integrate_type,os_type,program,"
                    + "launcher_menu,note,keyboard_type,play_sound,color_depth,remote_cursor,printer,clipboard) "
                    + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new String[] { "rdp-test", "Notepad", "notepad", "1", "1",
                    "", "", "", "1036", "1", "16", "false", "false", "false" });
            con.exec("INSERT INTO $[plat].integrate_instance (instance_id,integrate_id,instance_name,host,hostport,username,"
                    + "password,program,args,note) VALUES (?,?,?,?,?,?,?,?,?,?)", new String[] { "rdp-test-1", "rdp-test",
                    "local", "127.0.0.1", String.valueOf(ts.getLocalPort()), "alice", "secret",
                    "c:\\seamlessrdp\\seamlessrdpshell.exe notepad", "", "" });
        } finally {
            con.close();
        }

        int port = 8787;

        BlockingQueue<String> toBrowser = new LinkedBlockingQueue<String>();
        // The query names the integration and instance inserted above plus the screen size. The
        // listener queues each text call, so a frame split across calls would arrive as separate
        // entries.
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(
                URI.create("ws://127.0.0.1:" + port + "/rdp?id=rdp-test&instanceId=rdp-test-1&width=800&height=600"),
                new WebSocket.Listener() {
                    public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                        toBrowser.add(data.toString());
                        return WebSocket.Listener.super.onText(w, data, last);
                    }
                }).get(10, TimeUnit.SECONDS);

        // The first three frames are checked in arrival order; only the prefix of the second one
        // is compared.
        assertEquals("1BIntegrate Platform", toBrowser.poll(10, TimeUnit.SECONDS));
        assertTrue(toBrowser.poll(10, TimeUnit.SECONDS).startsWith("38"));
        assertEquals("0F", toBrowser.poll(10, TimeUnit.SECONDS));
        // the terminal server's packet reaches the browser as Base64 text
        assertEquals("30" + Base64.getEncoder().encodeToString(new byte[] { 2, (byte) 0xF0, (byte) 0x80, 0x42 }),
                toBrowser.poll(10, TimeUnit.SECONDS));
        // The cookie carries mstshash with the instance's user name, which shows that the gateway
        // used the stored instance.
        assertTrue(cookie, cookie.contains("mstshash=alice"));

        // key 81 on the integration's French layout is scan code 30
        ws.sendText("8A0\t81", true).get(5, TimeUnit.SECONDS);
        byte[] input = fromGateway.poll(10, TimeUnit.SECONDS);
        // Skips 3 bytes of the packet, reads a 4-byte value, then three 16-bit little-endian
        // fields, which must be 4, 0 and the scan code.
        ByteBuffer event = ByteBuffer.wrap(input, 3, 12).order(ByteOrder.LITTLE_ENDIAN);
        event.getInt();
        assertEquals(4, event.getShort());
        assertEquals(0, event.getShort());
        assertEquals(30, event.getShort());

        // exit logs the seamless session off
        ws.sendText("85", true).get(5, TimeUnit.SECONDS);
        byte[] logoff = fromGateway.poll(10, TimeUnit.SECONDS);
        // The channel text starts at byte 3 of the packet and is read as UTF-8.
        String channelData = new String(logoff, 3, logoff.length - 3, StandardCharsets.UTF_8);
        assertTrue(channelData, channelData.startsWith("seamrdp") && channelData.endsWith("SPAWN,0,logoff\n"));
        // Closes only the listening socket; the accepted connection stays with the daemon thread.
        ts.close();
    }
}

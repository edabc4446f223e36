/*
 * Provides a local HTTP server that answers on /sendnotify.cgi and points the rtx.server property
 * at it; RtxDispatcherTest reuses it. The tests log an RtxConnection in and send one regular
 * notice. They check the receiver, message and title in the decoded query, and that a 500 reply
 * makes sendMessage throw ImException.
 */
package com.drariria.notifier.im.rtx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.drariria.notifier.NotifyRegularMessage;
import com.drariria.notifier.im.ImException;
import com.drariria.notifier.im.Message;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A notification sent through RtxConnection reaches the RTX server stand-in's notify interface
 * on 127.0.0.1 with receiver, title and text.
 */
public class RtxConnectionTest {

    /** An RTX server's notify interface on 127.0.0.1 that keeps each query; rtx.server points at it. */
    public static HttpServer rtxServer(BlockingQueue<String> queries) throws IOException {
        return rtxServer(ex -> {
            // Keeps the query still URL-encoded; the tests decode it themselves.
            queries.add(ex.getRequestURI().getRawQuery());
            // Length -1 sends the 200 reply with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
    }

    /** An RTX server's notify interface on 127.0.0.1 that answers through the handler; rtx.server points at it. */
    public static HttpServer rtxServer(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sendnotify.cgi", handler);
        server.start();
        // Callers clear this property and stop the server in their finally blocks.
        System.setProperty("rtx.server", "127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    @Test
    public void notificationReachesRtxServer() throws Exception {
        BlockingQueue<String> queries = new LinkedBlockingQueue<String>();
        HttpServer server = rtxServer(queries);
        try {
            RtxConnection conn = new RtxConnection(new RtxConnectionConfiguration("127.0.0.1",
                    server.getAddress().getPort(), new RtxUser("admin", "")));
            conn.login();
            conn.sendMessage(new Message(new NotifyRegularMessage("alice", "report ready", true)));

            // Waits up to 5 seconds for the server's handler thread to record the query.
            String query = queries.poll(5, TimeUnit.SECONDS);
            assertNotNull(query);
            Map<String, String> params = new HashMap<String, String>();
            for (String kv : query.split("&")) {
                // Splitting at the first = only keeps any = inside a value, and each value is
                // decoded as GBK.
                String[] p = kv.split("=", 2);
                params.put(p[0], URLDecoder.decode(p[1], "GBK"));
            }
            assertEquals("alice", params.get("receiver"));
            assertEquals("report ready", params.get("msg"));
            // The title is not set on the message, yet it arrives in the query.
            assertEquals("通知系统", params.get("title"));
            conn.disconnect();
        } finally {
            System.clearProperty("rtx.server");
            server.stop(0);
        }
    }

    /**
     * Passes only if sendMessage throws ImException on the 500 reply.
     */
    @Test(expected = ImException.class)
    public void notificationTheServerRejectsIsReported() throws Exception {
        HttpServer server = rtxServer(ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        try {
            RtxConnection conn = new RtxConnection(new RtxConnectionConfiguration("127.0.0.1",
                    server.getAddress().getPort(), new RtxUser("admin", "")));
            conn.login();
            conn.sendMessage(new Message(new NotifyRegularMessage("alice", "report ready", true)));
        } finally {
            System.clearProperty("rtx.server");
            server.stop(0);
        }
    }
}

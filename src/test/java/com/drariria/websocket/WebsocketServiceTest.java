package com.drariria.websocket;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.webbitserver.WebSocketConnection;
import org.webbitserver.WebSocketHandler;

/**
 * The configured handler class is served on the configured port and path; a client on 127.0.0.1
 * talks to it.
 */
public class WebsocketServiceTest {

    /** Handler named in the service settings: answers each text with "echo:" + text. */
    public static class Echo implements WebSocketHandler {
        public void onOpen(WebSocketConnection connection) {
        }

        public void onClose(WebSocketConnection connection) {
        }

        public void onMessage(WebSocketConnection connection, String msg) {
            connection.send("echo:" + msg);
        }

        /**
         * Binary frames and pongs are ignored; only text is echoed.
         */
        public void onMessage(WebSocketConnection connection, byte[] msg) {
        }

        public void onPong(WebSocketConnection connection, String msg) {
        }
    }

    /**
     * Binds port 0 to get a free port and releases it at once, so the service can bind it next.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The service settings that serve Echo on port at /notify. */
    private static Map<String, String> config(int port) {
        Map<String, String> config = new HashMap<String, String>();
        config.put("port", String.valueOf(port));
        // Echo is public and static with a default constructor, so the service can build it from
        // this name.
        config.put("handler", Echo.class.getName());
        config.put("path", "/notify");
        return config;
    }

    @Test
    public void clientTalksToConfiguredHandler() throws Exception {
        int port = freePort();
        new WebsocketService(config(port)).startService();

        BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/notify"), new WebSocket.Listener() {
                    public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                        received.add(data.toString());
                        // The default stage asks the client for the next message.
                        return WebSocket.Listener.super.onText(w, data, last);
                    }
                }).get(10, TimeUnit.SECONDS);
        ws.sendText("hello", true);
        assertEquals("echo:hello", received.poll(10, TimeUnit.SECONDS));
        // abort drops the connection at once, with no close handshake.
        ws.abort();
    }

    /** Once stopped, the service lets go of its port, so a restart can bind it again. */
    @Test
    public void stopReleasesThePort() throws Exception {
        int port = freePort();
        WebsocketService service = new WebsocketService(config(port));
        service.startService();
        service.stopService();
        // Binding the same port throws if the service still holds it, which fails the test.
        new ServerSocket(port).close();
    }

    /** A port already taken is a failed start, not a silent one. */
    @Test(expected = RuntimeException.class)
    public void startOnATakenPortFails() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            // The open socket holds the port, so startService must throw; try-with-resources frees
            // the port afterwards.
            new WebsocketService(config(taken.getLocalPort())).startService();
        }
    }
}

package com.drariria.websocket;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The policy service answers a socket policy request on its port and closes the connection.
 */
public class XmlSocketServerTest {

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static Map<String, String> config(int port) {
        Map<String, String> config = new HashMap<String, String>();
        config.put("port", String.valueOf(port));
        return config;
    }

    @Test
    public void answersPolicyRequest() throws Exception {
        int port = freePort();
        new XmlSocketServer(config(port)).startService();

        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            // The request ends with a NUL byte, which terminates it in the socket policy protocol.
            socket.getOutputStream().write("<policy-file-request/>\0".getBytes(StandardCharsets.UTF_8));
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[512];
            int n;
            // Reads until the server closes the connection; the 5 second timeout fails the test if
            // it never does.
            while ((n = in.read(b)) > 0)
                out.write(b, 0, n);
            String policy = out.toString("UTF-8");
            // The answer must itself end with a NUL byte.
            assertTrue(policy, policy.contains("<allow-access-from domain=\"*\"") && policy.endsWith("\0"));
        }
    }

    /** Once stopped, the service lets go of its port, so a restart can bind it again. */
    @Test
    public void stopReleasesThePort() throws Exception {
        int port = freePort();
        XmlSocketServer server = new XmlSocketServer(config(port));
        server.startService();
        // The port is bound again right after the stop, with no wait between.
        server.stopService();
        new ServerSocket(port).close();
    }

    /** A port already taken is a failed start, not a silent one. */
    @Test(expected = RuntimeException.class)
    public void startOnATakenPortFails() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            // The open socket holds the port, so startService must throw; try-with-resources frees
            // the port afterwards.
            new XmlSocketServer(config(taken.getLocalPort())).startService();
        }
    }
}

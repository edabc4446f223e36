/*
 * Starts a local HTTP server that records each notify query. It configures an "rtx" notifier that
 * uses RtxDispatcher and checks that two regular notices arrive through the dispatcher thread, and
 * that the thread ends on shutdown. The other tests build an ImDispatcherSkeleton directly and log
 * it in to the local server. They fill its per-receiver queues by hand and run one queue pass
 * against servers that answer 500. Every test clears the rtx.server property and stops the server
 * in finally.
 */
package com.drariria.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.drariria.notifier.util.GlobalUtils;
import com.drariria.notifier.util.PropertiesConfigurator;
import com.drariria.notifier.im.rtx.RtxConnection;
import com.drariria.notifier.im.rtx.RtxConnectionConfiguration;
import com.drariria.notifier.im.rtx.RtxConnectionTest;
import com.drariria.notifier.im.rtx.RtxUser;
import com.sun.net.httpserver.HttpServer;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * Notices given to a notifier with the RtxDispatcher reach the RTX server's notify interface on
 * 127.0.0.1 through the dispatcher's thread.
 */
public class RtxDispatcherTest {

    @Test
    public void regularNoticesReachTheRtxServer() throws Exception {
        BlockingQueue<String> queries = new LinkedBlockingQueue<String>();
        // Records each raw notify query and points the rtx.server property at the server's port.
        HttpServer server = RtxConnectionTest.rtxServer(queries);
        try {
            HashMap<String, String> p = new HashMap<String, String>();
            p.put("notifier.allNotifiers", "rtx");
            p.put("notifier.rtx.dispatchers", "RtxDispatcher");
            // Marked as configured before PropertiesConfigurator runs on the two notifier
            // properties.
            GlobalUtils.setConfigured(true);
            new PropertiesConfigurator(p).configure();
            Notifier notifier = NotifierManager.getNotifier("rtx");
            assertTrue(notifier.regular("alice", "report ready", true));
            assertTrue(notifier.regular("bob", "disk full", true));

            // Waits up to 20 seconds for each notice, because they are delivered on the
            // dispatcher's own thread, not during regular().
            String first = queries.poll(20, TimeUnit.SECONDS), second = queries.poll(20, TimeUnit.SECONDS);
            assertNotNull("no notice reached the RTX server", first);
            assertNotNull("one notice reached the RTX server", second);
            // Decoded as GBK, the charset RtxConnectionTest also uses to decode the notify query.
            String both = URLDecoder.decode(first + "\n" + second, "GBK");
            // The trailing & makes each check match the whole parameter value, not a prefix of a
            // longer one.
            assertTrue(both, both.contains("receiver=alice&") && both.contains("msg=report ready&"));
            assertTrue(both, both.contains("receiver=bob&") && both.contains("msg=disk full&"));

            // Once shut down, the dispatcher's thread ends.
            notifier.getDispatcherManager().shutdown();
            // Polls at most 50 times 100 ms, about 5 seconds, for the thread to go.
            for (int i = 0; i < 50 && rtxThreadRuns(); i++)
                Thread.sleep(100);
            assertFalse("the RtxDispatcher thread outlives its shutdown", rtxThreadRuns());
        } finally {
            // Drops the configured notifiers so the next test starts without them.
            NotifierManager.removeAllNotifiers();
            System.clearProperty("rtx.server");
            server.stop(0);
        }
    }

    @Test
    public void regularNoticeTheServerRejectsStaysQueued() throws Exception {
        // Every notify request gets a 500 reply.
        HttpServer server = RtxConnectionTest.rtxServer(ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        try {
            ImDispatcherSkeleton dispatcher = dispatcherOf(server);
            PriorityQueue<NotifyMessage> queue = new PriorityQueue<NotifyMessage>();
            queue.add(new NotifyRegularMessage("alice", "report ready", true));
            // The queue is keyed by receiver, so a single pass handles alice's one notice.
            dispatcher.regularMessages.put("alice", queue);
            dispatcher.processRegularQueue();
            // The rejected notice waits in its queue for the next pass.
            assertEquals(1, queue.size());
        } finally {
            System.clearProperty("rtx.server");
            server.stop(0);
        }
    }

    @Test
    public void confirmNoticeWithoutResendIntervalIsSentOncePerPass() throws Exception {
        AtomicInteger sent = new AtomicInteger();
        // The counter grows on each request, so only the first request in the pass gets 200.
        HttpServer server = RtxConnectionTest.rtxServer(ex -> {
            // the first notice is taken, any further one in the same pass is refused
            ex.sendResponseHeaders(sent.incrementAndGet() == 1 ? 200 : 500, -1);
            ex.close();
        });
        try {
            ImDispatcherSkeleton dispatcher = dispatcherOf(server);
            PriorityQueue<NotifyMessage> queue = new PriorityQueue<NotifyMessage>();
            queue.add(new NotifyConfirmMessage("alice", "disk full", true));
            dispatcher.confirmMessages.put("alice", queue);
            Thread.sleep(5);
            dispatcher.processConfirmQueue();
            // A count of 1 means the pass made exactly one request for the notice.
            assertEquals(1, sent.get());
        } finally {
            System.clearProperty("rtx.server");
            server.stop(0);
        }
    }

    /** A dispatcher logged in to the RTX server. */
    private static ImDispatcherSkeleton dispatcherOf(HttpServer server) throws Exception {
        ImDispatcherSkeleton dispatcher = new ImDispatcherSkeleton();
        dispatcher.conn = new RtxConnection(new RtxConnectionConfiguration("127.0.0.1",
                server.getAddress().getPort(), new RtxUser("admin", "")));
        // Logged in before it is returned, so the processing passes can send at once.
        dispatcher.conn.login();
        return dispatcher;
    }

    private static boolean rtxThreadRuns() {
        // Scans the stack of every live thread for a frame whose class name starts with the
        // notifier package plus .dispatcher.RtxDispatcher; inner classes of that name match too.
        return Thread.getAllStackTraces().values().stream().anyMatch(trace -> Arrays.stream(trace)
                .anyMatch(e -> e.getClassName().startsWith(RtxDispatcherTest.class.getPackageName() + ".dispatcher.RtxDispatcher")));
    }
}

/*
 * Runs the SMS server against the plat database and a test modem port. It queues one outbox row
 * and one message waiting on the modem, then polls both tables until the row is marked sent and
 * the message is in the inbox.
 */
package com.evdedex.server;

import static org.junit.Assert.assertEquals;

import com.evdedex.EasyConnection;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import java.util.HashMap;
import java.util.Map;

import org.jsmsengine.CService;
import org.junit.Test;

/**
 * An outbox row due for sending goes out through the modem and is marked sent; an SMS
 * waiting on the modem lands in the inbox table and leaves the modem.
 */
public class SMSServerTest {

    @Test
    public void sendsOutboxAndStoresReceived() throws Exception {
        WebAppTestSupport.startPlatform();
        EasyConnection con = KingleSystem.getConnection("plat");
        try {
            // Rows from earlier runs are removed first, so the counts of exactly one asserted
            // below hold.
            con.exec("DELETE FROM $[plat].srv_sms_outbox WHERE sms_point=?", new String[] { "13800000001" });
            con.exec("DELETE FROM $[plat].srv_sms_inbox WHERE sms_point=?", new String[] { "13900000002" });
            // A state of 0 and a date far in the past make the row due at once.
            con.exec("INSERT INTO $[plat].srv_sms_outbox (sms_point,sms_content,sms_date,sms_state) VALUES (?,?,?,0)",
                    new String[] { "13800000001", "server down", "2000-01-01 00:00:00" });
        } finally {
            con.close();
        }
        // The message waits on the port named SMSTEST, which the server is given below.
        CService.deliver("SMSTEST", "13900000002", "ok, on my way");

        Map<String, String> params = new HashMap<String, String>();
        params.put("database", "plat");
        params.put("port", "SMSTEST");
        params.put("send_interval", "200");
        SMSServer server = new SMSServer(params);
        server.startService();
        try {
            String[][] sent = new String[0][];
            String[][] inbox = new String[0][];
            // The loop polls at most 50 times, sleeping 200 ms before each pass, and stops once
            // both queries return rows. If it runs out, the assertions below fail. Each pass opens
            // its own connection and closes it.
            for (int i = 0; i < 50 && (sent.length == 0 || inbox.length == 0); i++) {
                Thread.sleep(200);
                con = KingleSystem.getConnection("plat");
                try {
                    sent = con.query("SELECT sms_state FROM $[plat].srv_sms_outbox WHERE sms_point=? AND sms_state=1",
                            new String[] { "13800000001" });
                    inbox = con.query("SELECT sms_content FROM $[plat].srv_sms_inbox WHERE sms_point=?",
                            new String[] { "13900000002" });
                } finally {
                    con.close();
                }
            }
            assertEquals(1, sent.length);
            assertEquals("server down", CService.sent("SMSTEST").get(0).getText());
            assertEquals(1, inbox.length);
            assertEquals("ok, on my way", inbox[0][0]);
        } finally {
            // stopService runs in finally, so the server stops even when an assertion fails.
            server.stopService();
        }
    }
}

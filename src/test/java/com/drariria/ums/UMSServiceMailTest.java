/*
 * Starts the notification service against a local GreenMail SMTP server and checks two paths. In
 * the first, a notification inserted into inform and inform_user is mailed and its receiver row
 * moves from status 0 to 1. In the second, a text passed to sendMessage appears in the sent list
 * of the service's SMS port. The service works on its own timers, so both tests poll with bounded
 * waits, and each stops the service in a finally block.
 */
package com.drariria.ums;

import static org.junit.Assert.assertEquals;

import com.evdedex.EasyConnection;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.HashMap;

import javax.mail.internet.MimeMessage;

import org.jsmsengine.COutgoingMessage;
import org.jsmsengine.CService;
import org.junit.Test;

/**
 * A mail notification raised in the inform tables is sent by the notification service to an SMTP
 * server on 127.0.0.1 and the receiver's row is marked sent; a text handed to sendMessage goes out
 * as an SMS.
 */
public class UMSServiceMailTest {

    @Test
    public void mailNotificationIsSent() throws Exception {
        // Port 0 lets the server pick a free port, which is read back when mail_server is built.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        // This account's credentials are the same as the mail_user_name and mail_passwd given to
        // the service.
        smtp.setUser("notify@localhost", "notify", "secret");
        WebAppTestSupport.startPlatform();
        EasyConnection con = KingleSystem.getConnection("utils");
        try {
            // Leftover rows from earlier runs are removed first, so exactly one notification
            // exists and the mail count of 1 holds.
            con.exec("DELETE FROM $[utils].inform_user WHERE inform_id=?", new String[] { "ums-mail-test" });
            con.exec("DELETE FROM $[utils].inform WHERE inform_id=?", new String[] { "ums-mail-test" });
            con.exec("INSERT INTO $[utils].inform (inform_id,inform_kind,inform_title,content,reply_code) VALUES (?,?,?,?,?)",
                    new String[] { "ums-mail-test", "2", "Backup failed", "<b>disk full</b>", "" });
            // The receiver starts at status 0; the loop below waits for it to become '1'.
            con.exec("INSERT INTO $[utils].inform_user (inform_id,receiver,status) VALUES (?,?,?)",
                    new String[] { "ums-mail-test", "bob@localhost", "0" });
        } finally {
            con.close();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mail_server", "127.0.0.1:" + smtp.getSmtp().getPort());
        params.put("mail_user_name", "notify");
        params.put("mail_passwd", "secret");
        params.put("mail_from", "notify@localhost");
        // modem settings (stand-in modem) only to get a short polling interval
        params.put("sms_port", "UMSTEST");
        params.put("sms_send_interval", "200");
        // The read interval is far larger than the send interval, so only the send loop runs often
        // during the test.
        params.put("sms_read_interval", "600000");
        UMSService service = new UMSService(params);
        service.startService();
        try {
            // Returns after 15 seconds even if nothing arrived, so a timeout is caught by the
            // length assertion that follows.
            smtp.waitForIncomingEmail(15000, 1);
            MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals(1, mails.length);
            assertEquals("Backup failed", mails[0].getSubject());
            assertEquals("bob@localhost", mails[0].getAllRecipients()[0].toString());
            // The status update may land after the mail is received. The loop polls up to 50 times
            // with 100 ms pauses, about 5 seconds, and opens and closes a fresh connection on each
            // pass.
            String[][] state = new String[0][];
            for (int i = 0; i < 50; i++) {
                con = KingleSystem.getConnection("utils");
                try {
                    state = con.query("SELECT status FROM $[utils].inform_user WHERE inform_id=? AND status='1'",
                            new String[] { "ums-mail-test" });
                } finally {
                    con.close();
                }
                if (state.length == 1)
                    break;
                Thread.sleep(100);
            }
            assertEquals(1, state.length);
        } finally {
            // The service stops before the SMTP server, so it does not keep sending to a closed
            // port.
            service.stopService();
            smtp.stop();
        }
    }

    /** A text handed to sendMessage goes out as an SMS through the modem. */
    @Test
    public void sentMessageGoesOutThroughTheModem() throws Exception {
        WebAppTestSupport.startPlatform();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sms_port", "UMSTEST-SEND");
        params.put("sms_send_interval", "200");
        params.put("sms_read_interval", "600000");
        UMSService service = new UMSService(params);
        service.startService();
        try {
            service.sendMessage("13800000000", "report ready");
            String text = null;
            // The loop stops as soon as a text is found, or after 50 pauses of 100 ms.
            for (int i = 0; i < 50 && text == null; i++) {
                Thread.sleep(100);
                // The sent list is looked up by the port name given as sms_port. If several
                // messages match the recipient, the last one's text is kept.
                for (COutgoingMessage m : CService.sent("UMSTEST-SEND")) {
                    if ("13800000000".equals(m.getRecipient()))
                        text = m.getText();
                }
            }
            assertEquals("report ready", text);
        } finally {
            service.stopService();
        }
    }
}

/*
 * Moves text messages between database tables and a modem on a serial port through jsmsengine's
 * CService, using one worker thread started by startService. While idle, the worker loop keeps the
 * port closed. It wakes on a queued message or after sendInterval, reloads due unsent rows from
 * SRV_SMS_OUTBOX, sends each queued entry and writes the outcome back. Every readInterval it
 * copies received messages into SRV_SMS_INBOX and deletes them from the modem. sendList is both
 * the queue and the lock shared by sendMessage, stopService, reload and the worker, and running is
 * the stop flag they check.
 */
package com.evdedex.server;

import com.evdedex.EasyConnection;
import com.evdedex.core.KingleService;
import com.evdedex.core.KingleSystem;
import com.evdedex.util.SQLUtil;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jsmsengine.CIncomingMessage;
import org.jsmsengine.COutgoingMessage;
import org.jsmsengine.CService;

/**
 * SRV_SMS_OUTBOX 表结构： (1) VARCHAR SMS_ID 主键
 * (2) VARCHAR SMS_POINT 发送点
 * (3) VARCHAR SMS_SENTTIME 发送时间
 * (4) VARCHAR SMS_CONTENT 发送内容
 * (5) VARCHAR SMS_DATE 需要发送时间
 * (6) VARCHAR SMS_STATE 发送状态 0：未发 1:成功发送 2：发送失败
 * <p>
 * <p>
 * SRV_SMS_INBOX 表结构： (1) VARCHAR SMS_POINT 发送点 (2) VARCHAR SMS_DATE 发送时间 (3)
 * VARCHAR SMS_CONTENT 发送内容
 */
public class SMSServer extends KingleService implements Runnable {
    final private static java.util.logging.Logger log = java.util.logging.Logger
            .getLogger("com.evdedex.sms");
    /**
     * 发送队列
     */
    private LinkedList<String[]> sendList = new LinkedList<String[]>();
    /**
     * 上一次尝试读取短信的时间
     */
    private long lastRead = 0;
    /**
     * 数据库中检查未发短信的间隔
     */
    private int sendInterval = 60000;
    /**
     * 尝试读取短信的间隔
     */
    private int readInterval = 300000;
    /**
     * 数据库链接
     */
    private final String dbName;
    /**
     * 串口名称
     */
    private final String port;

    /**
     * One CService at 115200 baud serves the whole service; connect and disconnect synchronize on
     * this object, not on sendList.
     */
    private final CService srv;

    /**
     * Volatile so the worker thread sees a stop requested from another thread.
     */
    private volatile boolean running = false;

    /**
     * database is required and port defaults to COM1. send_interval and read_interval are in
     * milliseconds, defaulting to 60000 and 300000, and a non-numeric value throws
     * NumberFormatException here.
     */
    public SMSServer(Map<String, String> params) {
        String db = params.get("database");
        String port = params.get("port");
        String send_interval = params.get("send_interval");
        String read_interval = params.get("read_interval");
        if (db == null)
            throw new IllegalStateException("配置文件错误,必须为短信接口提供");
        if (port == null)
            port = "COM1";
        if (send_interval != null) {
            sendInterval = Integer.parseInt(send_interval);
        }
        if (read_interval != null) {
            readInterval = Integer.parseInt(read_interval);
        }
        this.dbName = db;
        this.port = port;
        this.srv = new CService(port, 115200, "generic", "generic");
    }

    /**
     * Keeps the default intervals and checks nothing.
     */
    public SMSServer(String dbName, String port) {
        this.dbName = dbName;
        this.port = port;
        this.srv = new CService(port, 115200, "generic", "generic");
    }

    @Override
    protected void startService() {
        // The flag is set before the thread starts, so the worker's loop does not exit on its
        // first test.
        running = true;
        new Thread(this).start();
    }

    @Override
    protected void stopService() {
        running = false;
        synchronized (sendList) {
            // Wakes the worker from a wait on sendList, so it sees the cleared flag without
            // sitting out the rest of sendInterval.
            sendList.notifyAll();
        }
    }

    /**
     * 将要发送的短信内容加入发送队列
     *
     * @param dest    目标号码
     * @param content 消息内容
     */
    public void sendMessage(String dest, String content) {
        synchronized (sendList) {
            // Entries are {destination, content, SMS_ID}. The null SMS_ID marks an entry with no
            // outbox row yet, so send inserts a row instead of updating one.
            sendList.add(new String[]{dest, content, null});
            sendList.notifyAll();
        }
    }

    /**
     * 处理发送接收程序
     */
    @Override
    public void run() {
        // Each pass with an empty queue closes the port, then waits up to sendInterval (returning
        // early on a notify), then reloads due rows. A non-empty queue is sent while sendList
        // stays locked, so sendMessage callers block until the batch ends.
        while (running) {
            // 每隔指定时间从数据库中检查一次未发信息
            synchronized (sendList) {
                if (sendList.isEmpty()) {
                    try {
                        this.disconnect();
                        sendList.wait(sendInterval);
                        reload();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (!sendList.isEmpty()) {
                    this.send();
                    // While still running, entries can remain only when send stopped early, as on
                    // a database error, so the worker pauses for sendInterval before trying again.
                    if (running && !sendList.isEmpty()) {
                        try {
                            sendList.wait(sendInterval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // This check runs outside the lock, so senders are not blocked during reading.
            // lastRead starts at 0, so the first pass reads at once. After that, a read happens on
            // the first pass that comes at least readInterval after the previous read.
            if (System.currentTimeMillis() - lastRead >= readInterval) {
                lastRead = System.currentTimeMillis();
                read();
            }
        }
        log.info("SMSServer 已经停止");
    }

    /**
     * 关闭COM连接
     */
    synchronized private void disconnect() {
        try {
            // Frees the port between batches; a failure is printed and otherwise ignored.
            if (srv.getConnected()) {
                srv.disconnect();
                log.info("暂时断开COM连接");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开COM连接
     *
     * @return 返回CService对象
     */
    synchronized private CService connect() {
        // Retries every 20 s until the port opens or the service stops, blocking the worker
        // thread meanwhile.
        while (running) {
            try {
                if (!srv.getConnected()) {
                    srv.connect();
                    srv.setSmscNumber("");
                    log.info("打开COM连接");
                }
                return srv;
            } catch (Throwable e) {
                log.log(Level.SEVERE, "打开" + port + "失败", e);
                try {
                    // wait releases this object's lock for up to 20000 ms. stopService notifies
                    // sendList rather than this object, so a stop is noticed once the current
                    // pause ends.
                    wait(20000);
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
            }
        }
        // Reached only after a stop; the catch blocks in send and read treat it as a failed send
        // or read.
        throw new IllegalStateException("SMSServer 已经停止");
    }

    /**
     * 发送短信
     */
    private void send() {
        try {
            EasyConnection con = null;
            try {
                con = KingleSystem.getConnection(dbName);
                // Each message is committed on its own, so outcomes already recorded survive a
                // later failure in the batch.
                con.setAutoCommit(false);
                while (running && !sendList.isEmpty()) {
                    // removeFirst runs under the caller's lock on sendList, because send is only
                    // called from inside run's synchronized block.
                    String[] entry = sendList.removeFirst();
                    COutgoingMessage msg = new COutgoingMessage(entry[0],
                            entry[1]);
                    msg.setMessageEncoding(3);
                    log.info("短信发送 " + entry[0] + "...");
                    boolean done = false;
                    try {
                        // The "sent" log follows even when sendMessage returns false; state comes
                        // from the returned flag, so failure records state 2, or state 0 (sent on
                        // the next start) when the service stopped before the modem opened.
                        done = connect().sendMessage(msg);
                        log.info("发送成功");
                    } catch (Exception e) {
                        log.log(Level.WARNING, "发送失败", e);
                    }
                    String now = SQLUtil.getTime();
                    String state = (done ? "1" : running ? "2" : "0");
                    // A null SMS_ID inserts a new row with both times set to now; otherwise the
                    // existing row's state and sent time are updated.
                    if (entry[2] == null)
                        con.exec(
                                "INSERT INTO $["
                                        + dbName
                                        + "].SRV_SMS_OUTBOX (SMS_DATE,SMS_SENTTIME,SMS_POINT,SMS_CONTENT,SMS_STATE) VALUES(?,?,?,?,?)",
                                new String[]{now, now, entry[0], entry[1], state});
                    else
                        con.exec(
                                "UPDATE $["
                                        + dbName
                                        + "].SRV_SMS_OUTBOX SET SMS_STATE=?,SMS_SENTTIME=? WHERE SMS_ID=?",
                                new String[]{state, now, entry[2]});
                    con.commit();
                }
            } catch (SQLException e) {
                // Rolls back the current message's uncommitted write and rethrows to the outer
                // catch, which logs it. The entry for that message has already been taken off the
                // queue.
                if (con != null)
                    con.rollback();
                throw e;
            } finally {
                if (con != null)
                    con.close();
            }
        } catch (Throwable e) {
            log.log(Level.WARNING, "短信发送错误!", e);
            e.printStackTrace();
        }
    }

    /**
     * 短信接收
     */
    private void read() {
        // Reads every message the modem returns. For each one it inserts an inbox row, tries to
        // delete the message from the modem, then commits; a failed delete is only logged and the
        // row is still committed.
        try {
            LinkedList<CIncomingMessage> inbox = new LinkedList<CIncomingMessage>();
            connect().readMessages(inbox, 0);
            int size = inbox.size();
            if (size > 0) {
                EasyConnection con = null;
                try {
                    con = KingleSystem.getConnection(dbName);
                    con.setAutoCommit(false);
                    for (int i = 0; i < size; i++) {
                        CIncomingMessage msg = inbox.removeFirst();
                        con.exec(
                                "INSERT INTO $["
                                        + dbName
                                        + "].SRV_SMS_INBOX (SMS_POINT,SMS_DATE,SMS_CONTENT) VALUES (?,?,?)",
                                new String[]{msg.getOriginator(),
                                        SQLUtil.getTime(msg.getDate().getTime()),
                                        msg.getText()});
                        // i is zero-based, so three messages log 0/3, 1/3 and 2/3.
                        log.info("删除短信 " + i + "/" + size + " ...");
                        try {
                            connect().deleteMessage(msg);
                            log.info("删除成功(" + i + ")");
                        } catch (Exception e) {
                            log.log(Level.WARNING, "删除失败", e);
                        }
                        /**
                         * 这里先写入数据库，后删短信，如果在此过程中意外停止将产生数据错误
                         */
                        con.commit();
                    }
                } catch (SQLException e) {
                    if (con != null)
                        con.rollback();
                    throw e;
                } finally {
                    if (con != null)
                        con.close();
                }
            }
        } catch (Throwable e) {
            log.log(Level.WARNING, "短信接收错误!", e);
        }
    }

    /**
     * 从数据库中加载发送队列
     */
    private void reload() {
        // Queues outbox rows with SMS_STATE 0 whose SMS_DATE is before the current time. Any
        // error, including a failed connection, is only logged.
        EasyConnection con = null;
        try {
            con = KingleSystem.getConnection(dbName);
            String[][] data = con.query("SELECT SMS_POINT,SMS_CONTENT,SMS_ID FROM $[" + dbName
                    + "].SRV_SMS_OUTBOX WHERE SMS_STATE=0 AND SMS_DATE < ?", new String[]{SQLUtil
                    .getTime()});
            if (data.length > 0) {
                log.info("从数据库中取得" + data.length + "条待发短信");
                // The lock is reentrant here, because reload runs inside run's synchronized block
                // on sendList.
                synchronized (sendList) {
                    for (int i = 0; i < data.length; i++) {
                        sendList.add(new String[]{data[i][0], data[i][1],
                                data[i][2]});
                    }
                    sendList.notifyAll();
                }
            }
        } catch (Throwable e) {
            log.log(Level.WARNING, "无法从数据库中取得未发信息", e);
        } finally {
            try {
                if (con != null)
                    con.close();
            } catch (Throwable e1) {
            }
        }
    }

    /**
     * Builds a server on COM1 and queues one message without calling startService, so no worker
     * thread runs.
     */
    public static void main(String[] args) {
        log.setLevel(Level.FINE);

        try {
            SMSServer smss = new SMSServer("", "COM1");
            smss.sendMessage("+8600000000000", "hi");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

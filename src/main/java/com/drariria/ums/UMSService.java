/*
 * Runs a background worker that sends pending notices by notifier, mail, or SMS (through a serial
 * modem or an HTTP gateway), then records the results and any SMS replies in the inform and
 * inform_user tables. The constructor chooses modem mode or gateway mode from the parameters.
 * startService launches run on a new thread, and stopService clears running and wakes it. The
 * worker repeatedly reloads unsent rows into sendList, calls send, and calls read once per
 * readInterval. sendList's monitor guards the queue, while connect and disconnect share the
 * monitor of this.
 */
package com.drariria.ums;

import com.drariria.notifier.Notifier;
import com.drariria.notifier.NotifierManager;
import com.drariria.notifier.util.GlobalUtils;
import com.drariria.notifier.util.PropertiesConfigurator;
import org.json.JSONArray;
import org.json.JSONObject;
import com.evdedex.EasyConnection;
import com.evdedex.core.KingleService;
import com.evdedex.core.KingleSystem;
import com.evdedex.util.SQLUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jsmsengine.CIncomingMessage;
import org.jsmsengine.COutgoingMessage;
import org.jsmsengine.CService;

public class UMSService extends KingleService implements Runnable {

	private static final Logger log = Logger.getLogger("com.drariria.ums");
	/**
	 * Entries are {inform_id, kind, receiver, title, content, replyCode}; sendMessage adds an SMS
	 * with no inform_id, so no inform row is marked for it.
	 */
	private LinkedList<String[]> sendList = new LinkedList<String[]>();
	Notifier notifier = null;
	/**
	 * Starting at 0 makes the first loop pass read at once, because currentTimeMillis() minus 0
	 * exceeds any readInterval.
	 */
	private long lastRead = 0;
	/**
	 * Milliseconds the worker waits on an empty queue and between send batches; the default 60000
	 * is one minute, overridden by sms_send_interval.
	 */
	private int sendInterval = 60000;
	/**
	 * Default 300000 ms is five minutes between reads, overridden by sms_read_interval.
	 */
	private int readInterval = 300000;
	/**
	 * Set to true in modem mode, where the modem branches in run, send and read are used;
	 * otherwise read() goes to smsService.
	 */
	private boolean smsPortOpen = false;
	/**
	 * Volatile because stopService writes it on a caller thread while the worker thread reads it.
	 */
	private volatile boolean running = false;
	private String SMSport;
	/**
	 * Created only in modem mode, so connect and disconnect are reached only when smsPortOpen is
	 * true.
	 */
	private CService SMSEquipment;

	private MailService mailService;
	private SMSService smsService;
	//短信
	private String SMSECode = null;
	private String SMSUser = null;
	private String SMSpassword = null;
	private String sendURL = null;
	private String reportURL = null;
	private String statusURL = null;
	private String replyURL = null;
	private String replyConfirmURL = null;
	
	public UMSService(Map<String, String> params) {
		String mailServer = params.get("mail_server");
		String userName = params.get("mail_user_name");
		String passwd = params.get("mail_passwd");
		String from = params.get("mail_from");

		if (mailServer != null && userName != null && passwd != null
				&& from != null) {
			mailService = MailService.getInstance(mailServer, userName, passwd,
					true);
			mailService.setFrom(from);
		}

		// The cast requires the caller to pass a HashMap; any other Map type throws
		// ClassCastException here.
		@SuppressWarnings("unchecked")
		HashMap<String, String> paramMap = (HashMap<String, String>) params;
		GlobalUtils.setConfigured(true);
		PropertiesConfigurator configurator = new PropertiesConfigurator(paramMap);
		configurator.configure();
		if (null != params.get("notifier.allNotifiers")) {
			notifier = NotifierManager.getNotifier("main");
		}

		SMSECode = params.get("sms_ecode");
		SMSUser = params.get("sms_user");
		SMSpassword = params.get("sms_password");
		String port = params.get("sms_port");
		String send_interval = params.get("sms_send_interval");
		String read_interval = params.get("sms_read_interval");
		// Modem mode needs sms_port and both intervals; for example, COM3 with 60000 and 300000
		// opens the port. Without a port, gateway mode needs ecode, user, password and both
		// intervals. Otherwise smsService stays null and the defaults stay in place.
		if (null == port || null == send_interval || null == read_interval)
		{
			smsPortOpen = false;
			if (null == SMSECode || null == SMSUser || null == SMSpassword || null == send_interval || null == read_interval)
			{
			}
			else
			{
				if (null != send_interval) {
					this.sendInterval = Integer.parseInt(send_interval);
				}
				if (null != read_interval) {
					this.readInterval = Integer.parseInt(read_interval);
				}
				smsService = SMSService.getInstance(SMSECode, SMSUser, SMSpassword);
				sendURL = params.get("sms_send_url");
				if (sendURL != null) {
					smsService.setSendURL(sendURL);			
				}
				
				reportURL = params.get("sms_report_url");
				if (reportURL != null) {
					smsService.setReplyURL(reportURL);			
				}
				
				statusURL = params.get("sms_status_url");
				if (statusURL != null) {
					smsService.setStatusURL(statusURL);			
				}
				
				replyURL = params.get("sms_reply_url");
				if (replyURL != null) {
					smsService.setReplyURL(replyURL);			
				}
				
				replyConfirmURL = params.get("sms_confirm_url");
				if (replyConfirmURL != null) {
					smsService.setReplyConfirmURL(replyConfirmURL);			
				}
			}
		}
		else
		{
			if (null != send_interval) {
				this.sendInterval = Integer.parseInt(send_interval);
			}
			if (null != read_interval) {
				this.readInterval = Integer.parseInt(read_interval);
			}
			SMSport = port;
			// Uses 115200 baud with generic manufacturer and model; the port is opened later, by
			// connect.
			SMSEquipment = new CService(port, 115200, "generic", "generic");	
			smsPortOpen = true;
		}
	}

	protected void startService() {
		this.running = true;
		(new Thread(this)).start();
	}

	/**
	 * notifyAll wakes a worker blocked in sendList.wait, so it sees running as false without
	 * waiting out the interval.
	 */
	protected void stopService() {
		this.running = false;
		synchronized (sendList) {
			this.sendList.notifyAll();
		}
	}

	/**
	 * The empty reply code means send skips the reply-code substitution; notifyAll wakes an idle
	 * worker at once.
	 */
	public void sendMessage(String dest, String content) {
		synchronized (sendList) {
			this.sendList.add(new String[] { null, smsPortOpen ? "3" : "4", dest, content, "", "" });
			this.sendList.notifyAll();
		}
	}

	public void run() {
		while (this.running) {
			synchronized (sendList) {
				// While idle in modem mode the COM port is released. After the wait, reload queues
				// rows from the database; its own synchronized(sendList) simply re-enters the
				// monitor already held.
				if (this.sendList.isEmpty()) {
					try {
						if (smsPortOpen)
						   disconnect();
						sendList.wait(sendInterval);
						reload();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} 

				// send drains the queue while holding the lock, so sendMessage callers block until
				// the batch ends. Entries left after an exception are retried only after another
				// sendInterval wait.
				if (!sendList.isEmpty()) {
					send();
					if (this.running && !sendList.isEmpty()) {
						try {
							sendList.wait(sendInterval);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}

			// Reading happens outside the lock, so new messages can be queued while replies are
			// processed.
			if (System.currentTimeMillis() - lastRead >= readInterval) {
				lastRead = System.currentTimeMillis();
				read();
			}
		}
		log.info("SMSServer 已经停止");
	}

	private synchronized void disconnect() {
		try {
			if (SMSEquipment.getConnected()) {
				SMSEquipment.disconnect();
				log.info("暂时断开COM连接");
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Retries every 20 s until the port opens or the service stops, so the caller blocks while the
	 * device is unavailable.
	 */
	private synchronized CService connect() {
		// this.wait releases the monitor of this during the 20 s pause, so disconnect is not
		// locked out.
		while (this.running) {
			try {
				if (!SMSEquipment.getConnected()) {
					SMSEquipment.connect();
					SMSEquipment.setSmscNumber("");
					log.info("打开COM连接");
				}

				return SMSEquipment;
			} catch (Throwable t) {
				log.log(Level.SEVERE, "打开" + SMSport + "失败", t);
				try {
					this.wait(20000);
				} catch (Throwable t2) {
					t2.printStackTrace();
				}
			}
		}
		// Reached only after a stop. send and read catch this exception in their own handlers, and
		// send counts the message as not sent.
		throw new IllegalStateException("UMSService 已经停止");
	}

	/**
	 * Every inform_user row with status 0 becomes one queue entry with no check for duplicates, so
	 * rows that failed earlier are queued again on each reload. Null content or reply_code becomes
	 * an empty string. A null in any other column throws, and rows queued before it stay queued.
	 */
	private void reload() {
		EasyConnection con = null;
		try {
			con = KingleSystem.getConnection("utils");

			Object[][] data = con
					.queryBinary(
							"SELECT a.inform_id,a.inform_kind,b.receiver,a.inform_title,a.content,a.reply_code  from "
									+ "$[utils].inform a,"
									+ "$[utils].inform_user b "
									+ "where b.status='0'"
									+ "and a.inform_id=b.inform_id",

							new String[0]);
			if (data.length > 0) {
				synchronized (sendList) {
					for (int i = 0; i < data.length; i++) {
						String content = "";
						String replyCode = "";
						if (data[i][4] != null)
							content = data[i][4].toString();
						if (data[i][5] != null)
							replyCode = data[i][5].toString();
						this.sendList.add(new String[] {
								data[i][0].toString(),
								data[i][1].toString(),
								data[i][2].toString(),
								data[i][3].toString(),
								content ,
								replyCode});
					}
					sendList.notifyAll();
				}
			}
		} catch (Throwable e) {
			log.log(Level.WARNING, "无法从数据库中取得未发信息", e);
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (Throwable e) {  }		
		}
	}

	/**
	 * Every delivery in the batch shares one transaction. A success increments inform.send_num and
	 * updates inform_user. A failure writes nothing, so the row keeps status 0 and a later reload
	 * queues it again.
	 */
	private void send() {
		try {
			EasyConnection con = null;
			try {
				con = KingleSystem.getConnection("utils");
				con.setAutoCommit(false);
				while (!sendList.isEmpty()) {
					String[] entry = sendList.removeFirst();
					boolean done = false;
					if(entry[1].equals("1")) {
						// 通知消息
						try {
							boolean reply = false;
							if (reply){
								done = notifier.confirm(entry[2], entry[3], true);
							}else{
								done = notifier.regular(entry[2], entry[3], true);
							}
						} catch (Exception e) {
							e.printStackTrace();
							done = false;
						}
					} else if(entry[1].equals("2")) {
						// 邮件消息
						try {
							mailService.setTo(entry[2]);
							// The entry's title goes as the subject and its content as the HTML
							// body.
							mailService.sendHtml(entry[3], entry[4]);
							done = true;
						} catch (Exception e) {
							done = false;
						}
					}else if(entry[1].equals("3")) {
						if(smsPortOpen) {
							// 短信消息 (Modem)
							COutgoingMessage msg = new COutgoingMessage(
									entry[2], entry[3]);
							msg.setMessageEncoding(3);
							try {
								done = connect().sendMessage(msg);
							} catch (Exception e) {
								log.log(Level.WARNING, "发送失败", e);
							}

						}
					}else if(entry[1].equals("4")) {
						// 短信消息 (网关服务)
						try {
							String message = entry[3];
							// The placeholder is replaced only when a reply code exists; for
							// example, content "Reply ${reply_code} to confirm" with code A1B2C
							// becomes "Reply A1B2C to confirm".
							if (!entry[5].equals(""))
								message = message.replace("${reply_code}", entry[5]);
							done = smsService.send(entry[2], "", message);
						} catch (Exception e) {
							e.printStackTrace();
							log.log(Level.WARNING, "发送失败", e);
						}
					}
					String now = SQLUtil.getTime();
					String state = done ? "1" : "0";
					if(done){
						// 发送成功，记录发送数量
						con.exec("UPDATE $[utils].inform SET send_num=send_num+1 WHERE inform_id=?", new String[]{entry[0]});
						con.exec("UPDATE $[utils].inform_user SET status=?,send_time=$str_date(?,120) WHERE inform_id=?", new String[]{state, now, entry[0]});
					}
				}
				// A SQLException at any exec skips this commit and rolls back the batch's updates,
				// so those rows stay at status 0.
				con.commit();
			} catch (SQLException e) {
				e.printStackTrace();
				if (con != null) {
					con.rollback();
				}
			} finally {
				if (con != null) {
					con.setAutoCommit(true);
					con.close();
				}
			}
		} catch (Throwable t) {
			log.log(Level.WARNING, "短信发送错误!", t);
			t.printStackTrace();
		}
	}

	/**
	 * The modem branch reads the device inbox, and the gateway branch polls smsService; both
	 * commit once per message. In either branch, the first five characters of a reply are the
	 * reply code.
	 */
	private void read() {
		if(smsPortOpen) {
			try {
				LinkedList<CIncomingMessage> inbox = new LinkedList<CIncomingMessage>();
				connect().readMessages(inbox, 0);
				int size = inbox.size();
				if (size > 0) {
					EasyConnection con = null;
					try {
						con = KingleSystem.getConnection("utils");
						con.setAutoCommit(false);
						for (int i = 0; i < size; i++) {
							CIncomingMessage msg = inbox.removeFirst();
							// For example, text "12345Yes" gives code 12345 and content Yes. A
							// text shorter than five characters throws, ending the loop, while
							// earlier messages stay committed.
							String replyCode = msg.getText().substring(0, 5);
							String replyContent = msg.getText().substring(5,msg.getText().length());
							String[] replyIds = con
									.queryRow(
											"select inform_id from $[utils].inform_user " + " where "
											+ " reply_code=?",
											new String[] { replyCode});
							// The message is deleted from the device only when its code matched a
							// row, so unmatched messages are read again next time.
							if (null != replyIds) {
								con.exec(
										"update $[utils].inform_user set reply_type=?,content=?,reply_date=$str_date(?,120) where inform_id=? and receiver=?",
										new String[] { "3", replyContent,
												SQLUtil.getTime(msg.getDate().getTime()),
												replyIds[0], msg.getOriginator() });
								log.info("删除短信 " + i + "/" + size + " ...");
								try{
									connect().deleteMessage(msg); // Delete message from phone
								}catch (Exception e) {
									log.log(Level.WARNING, "删除失败", e);
								}	
							}
							con.commit();
						}
					} catch (SQLException e) {
						if (con != null) {
							con.rollback();
						}
						// Rethrown after rollback so the outer handler logs it; commits of earlier
						// messages are kept.
						throw e;
					} finally {
						if (con != null) {
							con.close();
						}
					}
				}
			} catch (Throwable t) {
				log.log(Level.WARNING, "短信接收错误!", t);
			}
		} else {
			try {
				JSONObject result = smsService.getReply();

				if (result.has("replys"))
				{
					JSONArray arr = result.getJSONArray("replys");
					int size = arr.length();
					if (size > 0) {
						EasyConnection con = null;
						try {
							con = KingleSystem.getConnection("utils");
							con.setAutoCommit(false);
							for (int i = 0; i < size; i++) {
								JSONObject item = arr.getJSONObject(i);
								String msg = item.getString("content");
								// Texts of five characters or fewer are skipped and never
								// confirmed. Index 5 is dropped as a separator, so "12345 ok"
								// gives code 12345 and content ok.
								if (msg.length() > 5) {
									String replyCode = msg.substring(0, 5);
									String replyContent = msg.substring(6,msg.length());
									// The gateway branch looks up the code in inform, while the
									// modem branch uses inform_user.
									String[] replyIds = con
											.queryRow(
													"select inform_id from $[utils].inform " + " where "
													+ " reply_code=?",
													new String[] { replyCode});
									if (null != replyIds) {
										con.exec(
												"update $[utils].inform_user set reply_type=?,content=?,reply_date=$str_date(?,120) where inform_id=? and receiver=?",
												new String[] { "4", replyContent, item.getString("reply_time"),
														replyIds[0], item.getString("mdn") });
									}

									String id = item.getString("id");
									// Every processed reply is confirmed to the gateway, matched
									// or not, before its update is committed.
									smsService.getReplyConfirm(id);

									con.commit();
								}
							}
						} catch (SQLException e) {
							if (con != null) {
								con.rollback();
							}
							throw e;
						} finally {
							if (con != null) {
								con.close();
							}
						}
					}
				}
			} catch (Throwable t) {
				log.log(Level.WARNING, "短信接收错误!", t);
			}		
		}
	}
}

/*
 * Keeps live sessions in a concurrent map keyed by session id and runs a background sweep that
 * expires timed-out sessions. createSession and destroySession fire SESSION_CREATE and
 * SESSION_DESTROY events, but only for sessions that have a user id; the createSession1 and
 * destroySession1 variants change the map without firing events. startService schedules this
 * object as a TaskRunnable every 180000 ms, TaskManager calls runTask on each tick, and
 * stopService cancels the schedule.
 */
package com.evdedex.core;

import com.drariria.util.event.SystemEvent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.servlet.ServletContext;

public class SessionContext extends KingleService implements TaskRunnable {
	protected final ConcurrentHashMap<String, KingleSession> container = new ConcurrentHashMap<String, KingleSession>(16);

	private String domain;
	private String connectionName;
	/**
	 * 180000 ms is three minutes, used as both the first delay and the period of the sweep.
	 */
	private final long interval = 180000;
	private ServletContext servletContext = null;

	protected SessionContext() {
		this.setServiceName("会话服务器");
		this.setServiceDescription("负责控制登陆认证的会话服务器.");

	}

	public void init(String domain, String connectionName) {
		this.domain = domain;
		this.connectionName = connectionName;
	}

	public void setServletContext(ServletContext context) {
		this.servletContext = context;
	}

	public ServletContext getServletContext() {
		return this.servletContext;
	}

	public KingleSession getSession(String sessionId) {
		return container.get(sessionId);
	}

	/**
	 * 生成新会话
	 */
	public KingleSession createSession(String userId) {
		// A non-null user id yields an id whose marker character comes from an even table index,
		// and a null user id yields one from an odd index.
		return this.createSession(SessionUtil.generateSessionId(userId != null), userId);
	}

	public KingleSession createSession(String sessionId, String userId) {
		KingleSession session = this.createSessionObject(sessionId, userId);
		// The key comes from the created object's getId(), so a subclass's createSessionObject
		// decides the stored id.
		this.container.put(session.getId(), session);

		// Anonymous sessions are stored but raise no event.
		if (userId != null)
			SystemEvent.fire("SESSION_CREATE", session, userId, this);
		return session;
	}

	/**
	 * 销毁会话
	 */
	public void destroySession(KingleSession session) {
		String sessionId = session.getId();
		this.container.remove(sessionId);
		if (session.getUserId() != null)
			SystemEvent.fire("SESSION_DESTROY", session, session.getUserId());
	}

	/**
	 * 生成新会话
	 */
	public KingleSession createSession1(String userId) {
		return this.createSession1(SessionUtil.generateSessionId(userId != null), userId);
	}

	/**
	 * 创建新的会话
	 */
	public KingleSession createSession1(String sessionId, String userId) {
		KingleSession session = this.createSessionObject(sessionId, userId);
		this.container.put(session.getId(), session);
		return session;
	}

	/**
	 * 销毁会话
	 */
	public void destroySession1(KingleSession session) {
		String sessionId = session.getId();
		this.container.remove(sessionId);
	}

	public String getDomain() {
		return this.domain;
	}

	String getConnectionName() {
		return this.connectionName;
	}

	protected KingleSession createSessionObject(String id, String userId) {
		return new KingleSession(id, userId);
	}

	/**
	 * Stays null until startService runs, so stopService does nothing if the service never
	 * started.
	 */
	private TaskManager monitor = null;

	protected void startService() {
		monitor = new TaskManager(this);
		monitor.runNext(interval, interval);
	}

	protected void stopService() {
		if (monitor != null)
			monitor.cancel();
	}

	public void runTask() {

		if (this.log.isLoggable(Level.FINE))
			this.log.fine("开始整理会话池" + container.size());

		// The array is sized before the copy; if the map changes meanwhile, toArray may return a
		// new array, or leave empty slots, which the loop skips.
		KingleSession[] sessions = new KingleSession[container.size()];
		// The snapshot is taken from the map's values, and later removals go back to the
		// concurrent map one key at a time.
		synchronized (this.container) {
			sessions = this.container.values().toArray(sessions);
		}
		for (int i = 0; i < sessions.length; i++) {
			KingleSession session = sessions[i];
			if (session != null && session.isTimeout()) {
				// Expired sessions are removed here without a SESSION_DESTROY event, unlike
				// destroySession.
				session.expire();
				container.remove(session.getId());
			}
		}
	}
}

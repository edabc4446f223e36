/*
 * Sends a notification to a user id by wrapping the text in a confirm or regular message and
 * handing it to the DispatcherManagerImpl built by the named constructor. Before each send it
 * checks the global NotifierManager state, this notifier's own flag (set with setUsable) and
 * whether notifyType enables that kind of message. It returns false on any refusal or dispatch
 * failure. setNotifyType must be called before sending, since both send paths dereference
 * notifyType.
 */
package com.drariria.notifier;

import com.drariria.notifier.spi.DispatcherManagerImpl;
import com.drariria.notifier.util.LogUtils;

import java.util.Collection;

import org.apache.commons.logging.Log;

public class DefaultNotifier implements Notifier, NotifyFilter {
	private String name;
	private DispatcherManager dispatcherManager;
	/**
	 * 通知类型,最终决定链路
	 */
	private NotifyType notifyType;
	/**
	 * 是否可用标识,应对在通知管理器未配置成功之前提前调用
	 */
	private boolean isUsable = false;

	private Log logger;

	/**
	 * Leaves name, dispatcherManager and logger null, although the send and lookup methods
	 * dereference them.
	 */
	public DefaultNotifier() {
	}

	public DefaultNotifier(String name) {
		super();
		this.name = name;
		this.dispatcherManager = new DispatcherManagerImpl(this);
		this.logger = LogUtils.getLogger(DefaultNotifier.class);
	}
	
	/**
	 * The checks run in a fixed order (null arguments, manager configured, notifier usable,
	 * confirm type set), and the first failure returns false without dispatching.
	 */
	public boolean confirm(String uid, String message, boolean isImId) {
		if (uid == null || message == null) {
			return false;
		}
		if (!NotifierManager.isUsable()) {
			logger
					.warn("[Notify4b] Notify4b haven't been configured , Couldn't sent message yet");
			return false;
		}
		if (!isUsable) {
			logger.warn("[Notify4b] The" + " \"" + name + "\" "
					+ "notifier is not prepared to send message");
			return false;
		}
		if (message != null && uid != null) {
			// 未设置确认通知类型则直接返回
			if (!notifyType.isConfirmSet()) {
				return false;
			}
			NotifyConfirmMessage notifyMessage = new NotifyConfirmMessage(uid,
					message, isImId);
			try {
				// A DispatchException is logged and turned into false; true means the manager
				// accepted the message.
				dispatcherManager.doDispatch(notifyMessage);
			} catch (DispatchException e) {
				e.printStackTrace();
				logger.warn("[Notify4b] " + e.getMessage());
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Same gate order as confirm, but it needs the regular type enabled and builds a
	 * NotifyRegularMessage.
	 */
	public boolean regular(String uid, String message, boolean isImId) {
		if (uid == null|| message == null) {
			return false;
		}
		if (!NotifierManager.isUsable()) {
			logger
					.warn("[Notify4b] Notify4b haven't been configured , Couldn't sent message yet");
			return false;
		}
		if (!isUsable) {
			logger.warn("[Notify4b] The" + " \"" + name + "\" "
					+ "notifier is not prepared to send message");
			return false;
		}
		if (message != null && uid != null) {
			// 未设置普通通知类型则直接返回
			if (!notifyType.isRegularSet()) {
				return false;
			}
			NotifyRegularMessage notifyMessage = new NotifyRegularMessage(uid,
					message, isImId);
			try {
				dispatcherManager.doDispatch(notifyMessage);
			} catch (DispatchException e) {
				e.printStackTrace();
				logger.warn("[Notify4b] " + e.getMessage());
				return false;
			}
			return true;
		}
		return false;
	}

	public void quiet(String uid, String message, boolean isImId) {
		if (uid == null||message == null) {
			return ;
		}
		
	}

	public void clearMessagesById(String uid, boolean isImId) {
		if (uid == null) {
			return;
		}
		// A null uid returns early; otherwise the clearing is delegated as is to the dispatcher
		// manager.
		dispatcherManager.clearMessagesById(uid, isImId);
	}

	public String getName() {
		return this.name;
	}

	public Collection<Dispatcher> getAllDispatchers() {
		return dispatcherManager.getAllDispatchers();
	}

	public Dispatcher getDispatcherByName(String dispatcherName) {
		return this.dispatcherManager.getDispatcherByName(dispatcherName);
	}

	public DispatcherManager getDispatcherManager() {
		return this.dispatcherManager;
	}

	public Formatter getFormatter() {
		return null;
	}

	public NotifyType getNotifyType() {
		return this.notifyType;
	}

	public void setFormatter(Formatter formatter) {

	}

	public void setNotifyType(NotifyType notifyType) {
		this.notifyType = notifyType;
	}
	
	public boolean isUsable() {
		return this.isUsable;
	}

	/**
	 * This is the only place the flag changes; until it is set to true, both send methods log a
	 * warning and return false.
	 */
	public void setUsable(boolean isUsable) {
		this.isUsable = isUsable;
	}
	
	

}

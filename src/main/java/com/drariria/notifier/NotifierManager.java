/*
 * Keeps a process-wide static registry of notifiers by name. getNotifier returns a registered
 * notifier, or creates a DefaultNotifier, has the GlobalUtils configurator configure it, registers
 * it and starts its dispatcher manager. The static isUsable flag becomes true on a successful
 * creation, and false on a configuration failure or when removal empties the registry. Listener
 * methods are called on the singleton from getInstance but edit a static collection, which the
 * removal methods notify.
 */
package com.drariria.notifier;

import com.drariria.notifier.event.NotifierManagerEventDispatcher;
import com.drariria.notifier.event.NotifierManagerEventListener;
import com.drariria.notifier.util.GlobalUtils;
import com.drariria.notifier.util.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * 创建和销毁通知者的一个管理器
 * 
 */
public class NotifierManager implements NotifierManagerEventDispatcher {
	private static final String DEFAULT_CORE_CONFIG_FILE = "notify4b.properties";
	private static final String DEFAULT_CORE_CONFIG_XML = "notify4b.xml";
	private static final String DEFAULT_INIT_OVERRIDE_KEY = "notify.defaultInitOverride";

	/**
	 * A plain HashMap keyed by the name each notifier reports after configuration.
	 */
	private static Map<String, Notifier> notifiers = new HashMap<String, Notifier>();
	private static boolean isUsable = false;
	private static Log logger = LogUtils.getLogger(NotifierManager.class);
	private static NotifierManager instance;
	private static Collection<NotifierManagerEventListener> listeners = new ArrayList<NotifierManagerEventListener>();

	private NotifierManager() {

	}

	private class ConfigurationMonitor implements Runnable {
		private boolean running = false;

		@Override
		public void run() {
			// Only the first call gets past this check; later calls return at once.
			synchronized (this) {
				if (running)
					return;
				running = true;
			}
			running = true;
		}

	}
	static {
		if (GlobalUtils.isConfigured() == false)
			logger.debug("未完成基础配置");

	}

	public static NotifierManager getInstance() {
		// The instance is created on the first call.
		if (instance == null) {
			instance = new NotifierManager();

		}
		return instance;
	}

	public static Notifier getNotifier(String notifierName) {
		Notifier notifier = null;
		if (notifierName == null) {
			return null;
		}
		if (notifiers.containsKey(notifierName)) {
			notifier = notifiers.get(notifierName);
		} else {
			// With no configurator, nothing is created and null is returned.
			if (GlobalUtils.getConfigurator() != null) {
				notifier = new DefaultNotifier(notifierName);
				try {
					GlobalUtils.getConfigurator().doConfigure(notifier);
					// Stored under getName() after configuration, while the lookup above uses the
					// requested name.
					notifiers.put(notifier.getName(), notifier);
					isUsable = true;
					logger.debug("[Notify4b] Notify4b is usable");
					// The dispatcher manager starts only after registration, so the notifier is
					// already in the map while it starts.
					notifier.getDispatcherManager().start();
					logger.debug("[Notify4b] The notifier \""
							+ notifier.getName() + "\" is started");
				} catch (ConfigFileMalformatedtException e) {
					// On either configuration error, null is returned, nothing is registered and
					// isUsable is set false.
					notifier = null;
					isUsable = false;
					if (logger.isErrorEnabled())
						logger.error("[notify4b] encounters a malformated configuartion file: ");
					e.printStackTrace();
				} catch (ConfigFileNotFoundException e) {
					notifier = null;
					isUsable = false;
					if (logger.isErrorEnabled())
						logger.error("[notify4b] " + e.getMessage());
				}

			}
		}
		return notifier;
	}

	public static Collection<Notifier> getAllNotifiers() {
		// Returns the live map view, so later additions and removals show through it.
		return notifiers.values();
	}

	public static void removeNotiferByName(String notifierName) {
		if (notifiers.containsKey(notifierName)) {
			Notifier notifier = notifiers.get(notifierName);
			notifiers.remove(notifierName);
			logger.debug("[Notify4b] The notifier \"" + notifierName
					+ "\" has been removed");
			for (NotifierManagerEventListener listener : listeners) {
				listener.notifierRemoved(notifier);
			}

		}
		// Runs even for an unknown name, so an empty registry always reads as unusable.
		if (notifiers.isEmpty())
			isUsable = false;
	}

	public static void removeAllNotifiers() {
		if (!notifiers.isEmpty()) {
			Iterator<Notifier> iterator = notifiers.values().iterator();
			while (iterator.hasNext()) {
				Notifier notifier = iterator.next();
				// Listeners hear of every notifier before the map is cleared.
				for (NotifierManagerEventListener listener : listeners) {
					listener.notifierRemoved(notifier);
				}
			}
			notifiers.clear();
			isUsable = false;
		}

	}

	public static boolean isUsable() {
		return isUsable;
	}

	@Override
	public void addNotifierManagerEventListener(
			NotifierManagerEventListener listener) {
		if (listener != null) {
			this.listeners.add(listener);
		}

	}

	@Override
	public void removeAllNotifierManagerEventListeners() {
		if (!this.listeners.isEmpty()) {
			this.listeners.clear();
		}

	}

	@Override
	public void removeNotifierManagerEventListener(
			NotifierManagerEventListener listener) {
		if (listener != null) {
			if (this.listeners.contains(listener)) {
				this.listeners.remove(listener);
			}
		}
	}

}

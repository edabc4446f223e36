/*
 * Base for instant-messaging dispatchers. doDispatch maps each message's user ID through an IdMap
 * and files it into one of three per-user priority queues by message kind. A processing thread
 * launched by start() then drains those queues in processQueues over a Connection. Regular
 * messages are sent once in creation order. Confirm messages are resent each time their expiry
 * passes, until handleFeedbackSn removes them when a reply carries their serial number. The queue
 * maps are shared between callers and the processing thread, with queue changes guarded by this
 * object's lock.
 */
package com.drariria.notifier;

import com.drariria.notifier.event.DispatcherEventDispatcher;
import com.drariria.notifier.event.DispatcherEventListener;
import com.drariria.notifier.im.Connection;
import com.drariria.notifier.im.ConnectionConfiguration;
import com.drariria.notifier.im.ImException;
import com.drariria.notifier.im.Message;
import com.drariria.notifier.util.IdMap;
import com.drariria.notifier.util.IdMapException;
import com.drariria.notifier.util.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;

public class ImDispatcherSkeleton implements ImDispatcher,
		DispatcherEventDispatcher {
	protected String name;
	protected Formatter formatter;
	protected NotifyType notifyType;
	protected String serverAddress;
	protected int serverPort;
	protected String senderUid;
	protected String senderPassword;
	protected IdMap idMap;
	/**
	 * Milliseconds, since NotifyConfirmMessage.update adds it to System.currentTimeMillis(). It is
	 * stamped onto each confirm message in doDispatch, so a change affects only messages
	 * dispatched later.
	 */
	protected int confirmResendIntervalTime = 0;
	protected DispatcherManager dispatcherManager;

	private ExecutorService executor = null;
	protected Thread processThread;

	protected boolean isUsable = false;
	protected boolean isLibrarySupportedReady = false;
	/**
	 * Volatile because shutdown, restart and an interrupt clear it from other threads, while
	 * processQueues reads it on each loop of the processing thread.
	 */
	protected volatile boolean isThreadUsable = false;

	// 注意使用线程安全的集合类
	protected Map<String, PriorityQueue<NotifyMessage>> regularMessages = new ConcurrentHashMap<String, PriorityQueue<NotifyMessage>>();
	/**
	 * All three maps are keyed by the mapped IM uid. The PriorityQueue values are not thread-safe
	 * themselves, so adds, polls and removals take the lock on this.
	 */
	protected Map<String, PriorityQueue<NotifyMessage>> confirmMessages = new ConcurrentHashMap<String, PriorityQueue<NotifyMessage>>();
	protected Map<String, PriorityQueue<NotifyMessage>> quietMessages = new ConcurrentHashMap<String, PriorityQueue<NotifyMessage>>();

	protected Log logger = LogUtils.getLogger(ImDispatcher.class);

	/**
	 * A plain ArrayList, so listeners are called in the order they were added.
	 */
	protected Collection<DispatcherEventListener> listeners = new ArrayList<DispatcherEventListener>();
	protected Connection conn;
	protected ConnectionConfiguration connectionConfiguration;

	public Formatter getFormatter() {
		// Falls back in order: its own formatter, then the notifier's, then a fresh
		// DefaultFormatter built on every call and never stored. When no formatter of its own is
		// set, dispatcherManager must be set.
		if (formatter == null) {
			if (this.dispatcherManager.getNotifier().getFormatter() == null)
				return new DefaultFormatter();
			else
				return this.dispatcherManager.getNotifier().getFormatter();

		} else
			return this.formatter;
	}

	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
	}

	public void setSenderPassword(String password) {
		this.senderPassword = password;
	}

	public void setSenderUid(String uid) {
		this.senderUid = uid;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public void setServerPort(int port) {
		this.serverPort = port;
	}

	public String getName() {
		return name;
	}

	public boolean isLibrarySupportedReady() {
		return isLibrarySupportedReady;
	}

	@Override
	public void shutdown() {
		// Asks a live thread to stop and releases the executor. The queues are cleared and
		// listeners told either way.
		if (processThread.isAlive()) {
			isThreadUsable = false;
		}
		if (executor != null) {
			executor.shutdownNow();
		}
		resetAll();
		for (DispatcherEventListener listener : listeners) {
			listener.dispatcherShutdown(this);
		}
	}

	@Override
	public void shutdown(String reason) {
		if (processThread.isAlive()) {
			isThreadUsable = false;
		}
		if (executor != null) {
			executor.shutdownNow();
		}
		resetAll();
		// Logged after the queues are cleared and before listeners are told.
		logger.warn("[Notify4b] dispatcher Thread is going to shutdown by the reason: "
				+ reason);
		for (DispatcherEventListener listener : listeners) {
			listener.dispatcherShutdown(this);
		}
	}

	/**
	 * Removes the uid keys as well as their queued messages, and marks the dispatcher unusable.
	 */
	private void resetAll() {
		regularMessages.clear();
		confirmMessages.clear();
		quietMessages.clear();
		isUsable = false;
	}

	@Override
	public void start() throws NotifyException {
		// A processing thread must be assigned before start; otherwise nothing runs and listeners
		// are not told.
		if (processThread == null) {
			throw new NotifyException(
					"Could not start because of lacking processing thread");
		}
		// shutdown() does not interrupt a running task, so a loop already in progress is not
		// stopped here. The new executor runs processThread on a thread from ProcessThreadFactory,
		// which attaches the restart handler.
		if (executor != null) {
			executor.shutdown();
		}
		executor = Executors.newSingleThreadExecutor(new ProcessThreadFactory());
		executor.execute(processThread);
		for (DispatcherEventListener listener : listeners) {
			listener.dispatcherStarted(this);
		}
	}

	/**
	 * Called from the uncaught-exception handler, so the 15-second sleep blocks the thread that
	 * just failed; an interrupt only shortens the wait. processThread is then resubmitted to the
	 * same executor.
	 */
	protected void restart() {
		logger.warn("[Notify4b] " + this.name
				+ " can't connecte to remote server ");
		logger.warn("[Notify4b] " + this.name + " will restart in 15 seconds");

		try {
			TimeUnit.SECONDS.sleep(15);
		} catch (InterruptedException e) {
			logger.debug("[Notify4b] dispatcher restart interrupted");
		}
		if (processThread.isAlive()) {
			isThreadUsable = false;
		}
		executor.execute(processThread);
	}

	/*
	 * 将消息加入到队列 (non-Javadoc)
	 * 
	 * @see com.drariria.notifier.ImDispatcher#doDispatch(com.drariria.notifier.
	 * NotifyMessage)
	 */
	public synchronized void doDispatch(NotifyMessage message) throws DispatchException {
		String uid = null;
		// A message whose ID cannot be mapped is dropped without notifying listeners.
		if (!doIdMap(message))
			return;

		PriorityQueue<NotifyMessage> queue;
		uid = message.getUid();
		System.out.println("消息推入队列：" + uid);
		if (message instanceof NotifyRegularMessage) {
			// 根据uid判断是不是在map已经存在，是的话根据键值，查询它的消息队列，然后把消息加到消息队列中。
			// 否则新建一个消息队列来存放
			if (notifyType.isRegularSet() == false) {
				return;
			}
			if (regularMessages.containsKey(uid)) {
				queue = regularMessages.get(uid);
			} else {
				queue = new PriorityQueue<NotifyMessage>();
				regularMessages.put(uid, queue);
			}
			queue.add(message);

		} else if (message instanceof NotifyConfirmMessage) {
			if (notifyType.isConfirmSet() == false) {
				return;
			}
			((NotifyConfirmMessage) message)
					.setResentIntervalTime(this.confirmResendIntervalTime);
			if (confirmMessages.containsKey(uid)) {
				queue = confirmMessages.get(uid);
			} else {
				queue = new PriorityQueue<NotifyMessage>();
				confirmMessages.put(uid, queue);
			}
			queue.add(message);
		} else if (message instanceof NotifyQuietMessage) {
			if (notifyType.isQuietSet() == false) {
				return;
			}
			if (quietMessages.containsKey(uid)) {
				queue = quietMessages.get(uid);
			} else {
				queue = new PriorityQueue<NotifyMessage>();
				quietMessages.put(uid, queue);
			}
			queue.add(message);
		} else {
			// Reached only for a NotifyMessage subclass other than the three, and nothing is
			// queued.
			throw new DispatchException("Unkown messaeg type ");
		}
		for (DispatcherEventListener listener : this.listeners) {
			listener.messageDispatched(this, message);
		}

	}

	/**
	 * Rewrites the message in place. On a hit its uid becomes the mapped IM ID and isImId is set,
	 * so dispatching it again skips mapping. A miss, or an IdMapException (which is logged),
	 * returns false. Messages already flagged as IM IDs pass through untouched.
	 */
	private boolean doIdMap(NotifyMessage notifyMessage) {
		if (!notifyMessage.isImId()) {
			String mappedId = null;
			try {
				mappedId = idMap.getMappedUid(notifyMessage.getUid());
			} catch (IdMapException e) {
				logger.warn(e.getMessage());
			}
			if (mappedId != null) {
				notifyMessage.setUid(mappedId);
				notifyMessage.setImId(true);
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same lookup for a bare ID; returns null on a miss or after logging an IdMapException.
	 */
	private String doIdMap(String id) {
		String imId = null;
		try {
			imId = idMap.getMappedUid(id);
		} catch (IdMapException e) {
			logger.warn(e.getMessage());
		}
		return imId;
	}

	/**
	 * Lazily creates a NotifyType with no kinds enabled, under which doDispatch drops every
	 * message until setType is called.
	 */
	public NotifyType getNotifyType() {
		if (notifyType == null)
			notifyType = new NotifyType();
		return notifyType;
	}

	public void setNotifyType(NotifyType notifyType) {
		this.notifyType = notifyType;
	}

	public boolean isUsable() {
		return isUsable;
	}

	public void setUsable(boolean isUsable) {
		this.isUsable = isUsable;
	}

	public IdMap getIdMap() {
		return idMap;
	}

	public void setIdMap(IdMap idMap) {
		this.idMap = idMap;
	}

	// 处理用户的即时反馈，根据消息的sn或者uid来判断是不是有需要反馈的消息
	protected synchronized void handleFeedbackSn(String uid, String sn) {

		PriorityQueue<NotifyMessage> queue = null;
		Iterator<NotifyMessage> messagesIterator = null;
		Iterator<String> queuesIterator = null;
		NotifyConfirmMessage message = null;
		NotifyConfirmMessage targetMessage = null;
		String messageUid = null;
		queuesIterator = confirmMessages.keySet().iterator();
		while (queuesIterator.hasNext()) {
			messageUid = queuesIterator.next();
			// Prefix match: a reply from uid "u1abc" matches the queue keyed "u1". Within a
			// matching queue, only the first message whose sn equals the reply's is removed.
			if (uid.startsWith(messageUid)) {
				queue = confirmMessages.get(messageUid);

				messagesIterator = queue.iterator();
				while (messagesIterator.hasNext()) {
					message = (NotifyConfirmMessage) messagesIterator.next();
					if (sn.equals(message.getSn())) {
						targetMessage = message;
						break;
					}
				}
				if (targetMessage != null)
					queue.remove(targetMessage);
			}
		}

	}

	/**
	 * The processing thread's loop once logged in: drains the three message queues every five
	 * seconds until marked unusable.
	 */
	protected void processQueues() {
		// The loop also ends on interrupt: shutdownNow's interrupt makes the sleep below throw,
		// which clears the flag.
		while (isThreadUsable) {
			if (!regularMessages.isEmpty())
				processRegularQueue();
			if (!confirmMessages.isEmpty())
				processConfirmQueue();
			if (!quietMessages.isEmpty())
				processQuietQueue();

			try {
				TimeUnit.SECONDS.sleep(5L);
			} catch (InterruptedException e) {
				isThreadUsable = false;
				logger.error("[Notify4b] dispatcher " + name + " interrupted");
			}
		}
	}

	// 处理即时消息队列
	protected void processRegularQueue() {

		NotifyRegularMessage notifyMessage = null;
		// A ConcurrentHashMap key-set iterator does not throw on concurrent puts; a uid added
		// during the pass may or may not be visited.
		Iterator<String> iterator = regularMessages.keySet().iterator();
		Message message = null;
		String key = null;

		while (iterator.hasNext()) {
			key = iterator.next();
			PriorityQueue<NotifyMessage> messagesQueue = regularMessages
					.get(key);

			while (!messagesQueue.isEmpty()) {

				// Polling under the same lock as doDispatch keeps the heap consistent. The network
				// send below runs outside the lock, so producers are not blocked while it waits.
				synchronized (this) {
					notifyMessage = (NotifyRegularMessage) messagesQueue.poll();
				}
				try {
					message = new Message(notifyMessage);
					conn.sendMessage(message);

				} catch (ImException e) {
					e.printStackTrace();
					// The unsent message goes back to its queue, so the next pass sends it again.
					synchronized (this) {
						messagesQueue.add(notifyMessage);
					}
					// A failure stops this uid for the current pass; the remaining uids are still
					// tried.
					break;
				}

			}

		}
	}

	// 处理静默消息队列
	protected void processQuietQueue() {

	}

	// 处理需要反馈消息队列
	protected void processConfirmQueue() {
		PriorityQueue<NotifyMessage> messagesQueue;
		NotifyConfirmMessage notifyMessage = null;
		Iterator<NotifyMessage> messagesIterator;
		Iterator<String> queuesIterator;
		Message message = null;
		String key = null;
		queuesIterator = confirmMessages.keySet().iterator();
		while (queuesIterator.hasNext()) {
			key = queuesIterator.next();
			messagesQueue = confirmMessages.get(key);
			messagesIterator = messagesQueue.iterator();
			// Taken once per pass, so a message resent in this pass is not due again in it, even
			// with no resend interval.
			long currentTimeMillis = System.currentTimeMillis();
			while (messagesIterator.hasNext()) {
				// The head is the earliest expiry. Once it is not before the pass began, nothing
				// else in the queue is due.
				notifyMessage = (NotifyConfirmMessage) messagesQueue.peek();
				if (notifyMessage.getExpiredTime() >= currentTimeMillis) {
					break;
				} else {
					// Removing before update and re-adding is needed because update changes
					// expiredTime, the key the heap orders by; changing it in place would leave
					// the queue out of order. Example: an interval of 60000 at time 1000 gives a
					// new expiry of 61000, placing the message behind any due sooner.
					synchronized (this) {
						messagesQueue.remove(notifyMessage);
						notifyMessage.update();
						messagesQueue.add(notifyMessage);
					}
					try {
						message = new Message(notifyMessage);
						conn.sendMessage(message);
					} catch (ImException e) {
						// The message was already rescheduled with its new expiry, so it is sent
						// again once that passes; the remaining uids are still processed.
						e.printStackTrace();
						break;
					}
				}
			}
		}

	}

	@Override
	public void addDispatcherEventListener(DispatcherEventListener listener) {
		if (listener != null) {
			// Null is ignored and duplicates are kept, so a listener added twice is notified
			// twice.
			this.listeners.add(listener);
		}

	}

	@Override
	public void removeAllDispatcherEventListeners() {
		if (!this.listeners.isEmpty()) {
			this.listeners.clear();
		}

	}

	@Override
	public void removeDispatcherEventListener(DispatcherEventListener listener) {
		if (listener != null) {
			// Removes one occurrence of the listener per call.
			if (this.listeners.contains(listener)) {
				this.listeners.remove(listener);
			}
		}
	}

	@Override
	public void setConfirmResendIntervalTime(int resendIntervalTime) {
		this.confirmResendIntervalTime = resendIntervalTime;

	}

	/**
	 * Threads made here carry the handler that can trigger restart.
	 */
	protected class ProcessThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setUncaughtExceptionHandler(new ProcessThreadUncaughtExceptionHandler());
			return thread;
		}

	}

	protected class ProcessThreadUncaughtExceptionHandler implements
			Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread thread, Throwable throwable) {
			// Only a throwable whose message equals exactly this string causes a restart; any
			// other ends the thread without being logged.
			if (throwable.getMessage().equals(
					"com.drariria.notifier.im.ConnectionImException")) {
				restart();
			}
		}

	}

	@Override
	public void clearMessagesById(String id, boolean isImId) {
		// 将即时，需要反馈，静默的消息队列对应的ID列清空
		String imId = id;
		if (!isImId) {
			imId = this.doIdMap(id);
		}
		// A null mapping clears nothing. Matching queues are emptied, but their uid keys stay in
		// the maps.
		if (imId != null) {
			if (regularMessages.containsKey(imId))
				regularMessages.get(imId).clear();
			if (confirmMessages.containsKey(imId))
				confirmMessages.get(imId).clear();
			if (quietMessages.containsKey(imId))
				quietMessages.get(imId).clear();
		}
	}

}

/*
 * Keeps the notifier's dispatchers in a map keyed by name and passes each call on to them.
 * Dispatchers are added first, then start marks as usable those whose library check passes, and
 * doDispatch sends a message only to usable ones. shutdown stops every dispatcher and empties the
 * map, so none remain until they are added again.
 */
package com.drariria.notifier.spi;

import com.drariria.notifier.DispatchException;
import com.drariria.notifier.Dispatcher;
import com.drariria.notifier.DispatcherManager;
import com.drariria.notifier.Notifier;
import com.drariria.notifier.NotifyException;
import com.drariria.notifier.NotifyMessage;
import com.drariria.notifier.util.LogUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;

public class DispatcherManagerImpl implements DispatcherManager {
    /**
     * Keyed by dispatcher name; a second dispatcher with the same name replaces the first.
     */
    private Map<String, Dispatcher> dispatchers = new HashMap<String, Dispatcher>();
    private Notifier notifier;
    private Log logger = LogUtils.getLogger(DispatcherManagerImpl.class);

    public DispatcherManagerImpl(Notifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public Notifier getNotifier() {
        return notifier;
    }

    @Override
    public Collection<Dispatcher> getAllDispatchers() {
        // Returns the map's live values view, so later additions and the clear done by shutdown
        // show through it.
        return dispatchers.values();
    }

    @Override
    public Dispatcher getDispatcherByName(String dispatcherName) {
        return dispatchers.get(dispatcherName);
    }

    @Override
    /**
     * Add  a dispatcher to the manager 
     */
    public void addDispatcher(Dispatcher dispatcher) {
        synchronized (this) {
            if (dispatcher != null) {
                dispatchers.put(dispatcher.getName(), dispatcher);
                logger.debug("[Notify4b] " + dispatcher.getName() + " has been added to Dispatcher Manager");
            }
        }
    }

    @Override
    public void doDispatch(NotifyMessage message) throws DispatchException {
        Iterator<Dispatcher> dispatchrsIt = dispatchers.values().iterator();
        while (dispatchrsIt.hasNext()) {
            Dispatcher dispatcher = dispatchrsIt.next();
            // Only dispatchers marked usable get the message; start sets that flag, and only after
            // dispatcher.start() returns without throwing.
            if (dispatcher.isUsable()) {
                // Each dispatcher gets its own clone rather than the shared message; a
                // DispatchException from any dispatcher propagates, and the dispatchers after it
                // in the loop are not reached.
                NotifyMessage clonedMessage = message.clone();
                dispatcher.doDispatch(clonedMessage);
            }
        }

    }

    @Override
    public void shutdown() {
        Iterator<Dispatcher> dispatchrsIt = dispatchers.values().iterator();
        while (dispatchrsIt.hasNext()) {
            Dispatcher dispatcher = dispatchrsIt.next();
            dispatcher.shutdown();
            logger.debug("[Notify4b] " + dispatcher.getName() + " has been shutdown ...");
        }
        dispatchers.clear();
    }

    @Override
    /**
     * 1. Check if the dispatcher is supported by library
     * 2. If the dispatcher is supported by library, initialize the dispatcher
     */
    public void start() {
        Iterator<Dispatcher> dispatchrsIt = dispatchers.values().iterator();
        while (dispatchrsIt.hasNext()) {
            Dispatcher dispatcher = dispatchrsIt.next();
            try {
                // A NotifyException from one dispatcher is caught below, so the remaining
                // dispatchers still start; the failing one never reaches setUsable(true).
                if (dispatcher.isLibrarySupportedReady()) {
                    dispatcher.start();
                    //Just make it as usable 
                    dispatcher.setUsable(true);
                    logger.debug("[Notify4b] " + dispatcher.getName() + " started successfully");
                }
            } catch (NotifyException e) {
                logger.error("[Notify4b] Here is an exception when [" + notifier.getName() + ":" + dispatcher.getName() + "] start");
                e.printStackTrace();
            }
        }

    }

    @Override
    public void clearMessagesById(String uid, boolean isImId) {
        Iterator<Dispatcher> dispatchrsIt = dispatchers.values().iterator();
        while (dispatchrsIt.hasNext()) {
            Dispatcher dispatcher = dispatchrsIt.next();
            // Forwarded to every dispatcher in the map, usable or not.
            dispatcher.clearMessagesById(uid, isImId);
        }
    }

}

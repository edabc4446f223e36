/*
 * Turns flat notifier.* properties into configured notifiers. configure registers this object
 * globally, and doConfigure is then called once per notifier. doConfigure reads the notifier's
 * type and dispatcher list, creates each dispatcher by class name, and applies its server, IM
 * sender, type and id-map settings before adding it to the notifier's dispatcher manager. A
 * missing dispatcher list, an unloadable class, a bad number or an unknown type word ends in
 * ConfigFileMalformatedtException.
 */
package com.drariria.notifier.util;

import com.drariria.notifier.ConfigFileMalformatedtException;
import com.drariria.notifier.ConfigFileNotFoundException;
import com.drariria.notifier.Dispatcher;
import com.drariria.notifier.ImDispatcher;
import com.drariria.notifier.Notifier;
import com.drariria.notifier.NotifyType;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Configures notifiers from flat properties (e.g. the init parameters of a service):
 * <pre>
 * notifier.allNotifiers=main
 * notifier.main.notifyType=regular,confirm        (or all; regular when missing)
 * notifier.main.dispatchers=XmppDispatcher,RtxDispatcher
 * notifier.main.XmppDispatcher.class=...          (optional; default com.drariria.notifier.dispatcher.NAME)
 * notifier.main.XmppDispatcher.serverAddress=127.0.0.1
 * notifier.main.XmppDispatcher.serverPort=5222
 * notifier.main.XmppDispatcher.senderUid=notify
 * notifier.main.XmppDispatcher.senderPassword=secret
 * notifier.main.XmppDispatcher.confirmResendIntervalTime=30000
 * notifier.main.XmppDispatcher.notifyType=...     (optional; the notifier's when missing)
 * notifier.main.XmppDispatcher.idMap=/path/ids.properties   (optional; local id to IM id)
 * </pre>
 */
public class PropertiesConfigurator extends ConfiguratorSkeleton {
    private static final String PREFIX = "notifier.";
    private static final String DISPATCHER_PACKAGE = "com.drariria.notifier.dispatcher.";

    private Map<String, String> properties;
    private Log logger = LogUtils.getLogger(PropertiesConfigurator.class);

    public PropertiesConfigurator(HashMap<String, String> properties) {
        this.properties = properties;
    }

    /**
     * Makes this the configurator NotifierManager uses for new notifiers.
     */
    public void configure() {
        GlobalUtils.setConfigurator(this);
    }

    public void doConfigure(Notifier notifier) throws ConfigFileMalformatedtException,
        ConfigFileNotFoundException {
        // Example: notifier main gives the prefix notifier.main., so its list is read from
        // notifier.main.dispatchers.
        String prefix = PREFIX + notifier.getName() + ".";
        String names = properties.get(prefix + "dispatchers");
        if (names == null)
            throw new ConfigFileMalformatedtException("No dispatchers configured for notifier " + notifier.getName());
        // With no default given, a notifier without notifyType gets regular alone; this result is
        // also the default for its dispatchers.
        NotifyType notifierType = parseType(properties.get(prefix + "notifyType"), null);
        notifier.setNotifyType(notifierType);

        for (String name : names.split(",")) {
            // Names are trimmed and blanks skipped, so a list such as Xmpp, ,Rtx, still yields two
            // dispatchers.
            name = name.trim();
            if (name.length() == 0)
                continue;
            String dp = prefix + name + ".";
            String className = properties.get(dp + "class");
            // Example: XmppDispatcher has no dot, so it becomes
            // com.drariria.notifier.dispatcher.XmppDispatcher; a name containing a dot is taken as
            // a full class name.
            if (className == null)
                className = name.indexOf('.') < 0 ? DISPATCHER_PACKAGE + name : name;
            Dispatcher dispatcher;
            try {
                // The class needs an accessible no-argument constructor; load, construct and cast
                // failures are all caught and reported with the class name.
                dispatcher = (Dispatcher) GlobalUtils.getContextClassLoader().loadClass(className).newInstance();
            } catch (Exception e) {
                throw new ConfigFileMalformatedtException("Can't create dispatcher " + className + ": " + e);
            }
            String address = properties.get(dp + "serverAddress");
            if (address != null)
                dispatcher.setServerAddress(address);
            String port = properties.get(dp + "serverPort");
            // One catch covers both numbers, so a bad serverPort or confirmResendIntervalTime is
            // reported with this dispatcher's key prefix.
            try {
                if (port != null)
                    dispatcher.setServerPort(Integer.parseInt(port.trim()));
                if (dispatcher instanceof ImDispatcher) {
                    ImDispatcher im = (ImDispatcher) dispatcher;
                    // Sender uid and password are set even when absent, passing null to the
                    // dispatcher.
                    im.setSenderUid(properties.get(dp + "senderUid"));
                    im.setSenderPassword(properties.get(dp + "senderPassword"));
                    String interval = properties.get(dp + "confirmResendIntervalTime");
                    if (interval != null)
                        im.setConfirmResendIntervalTime(Integer.parseInt(interval.trim()));
                }
            } catch (NumberFormatException e) {
                throw new ConfigFileMalformatedtException("Not a number in the settings of " + dp + ": " + e.getMessage());
            }
            // A dispatcher without its own notifyType inherits the notifier's, already resolved
            // above.
            dispatcher.setNotifyType(parseType(properties.get(dp + "notifyType"), notifierType));
            String idMapPath = properties.get(dp + "idMap");
            if (idMapPath != null) {
                IdMap idMap = new IdMap();
                idMap.load(idMapPath);
                dispatcher.setIdMap(idMap);
            }
            // The dispatcher is added only after all its settings are applied.
            notifier.getDispatcherManager().addDispatcher(dispatcher);
            logger.debug("[Notify4b] " + name + " configured for " + notifier.getName());
        }
        // Reached only when no dispatcher failed; an exception above leaves earlier dispatchers
        // added but the notifier not marked usable.
        notifier.setUsable(true);
    }

    /**
     * "all" or a comma list of regular, confirm and quiet; none given falls back to the default,
     * or to regular alone.
     */
    private NotifyType parseType(String value, NotifyType defaultType) throws ConfigFileMalformatedtException {
        // A null value takes the default when one is given, otherwise the text regular, which is
        // then parsed like any other value.
        if (value == null) {
            if (defaultType != null)
                return defaultType;
            value = "regular";
        }
        NotifyType type = new NotifyType();
        for (String t : value.split(",")) {
            // Words are trimmed and case-insensitive: Regular, CONFIRM sets both REGULAR and
            // CONFIRM.
            t = t.trim().toLowerCase();
            if (t.equals("all"))
                type.setAllTypes();
            else if (t.equals("regular"))
                type.setType(NotifyType.REGULAR);
            else if (t.equals("confirm"))
                type.setType(NotifyType.CONFIRM);
            else if (t.equals("quiet"))
                type.setType(NotifyType.QUIET);
            else if (t.length() > 0)
                throw new ConfigFileMalformatedtException("Unknown notify type: " + t);
        }
        // An empty but present value, such as notifyType=, sets no type here rather than falling
        // back to the default.
        return type;
    }
}

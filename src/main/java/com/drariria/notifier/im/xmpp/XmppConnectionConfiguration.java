/*
 * Extends the shared host, port and user connection settings with an optional service name for
 * XMPP connections; the three-argument constructor leaves that name null.
 */
package com.drariria.notifier.im.xmpp;

import com.drariria.notifier.im.ConnectionConfiguration;
import com.drariria.notifier.im.User;

public class XmppConnectionConfiguration extends ConnectionConfiguration {
    private String serviceName;

    public XmppConnectionConfiguration(String host, int port,User user) {
        super(host, port, user);
    }
    
    public XmppConnectionConfiguration(String host, int port, String serviceName, User user) {
        super(host, port, user);
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }
}

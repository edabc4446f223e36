/*
 * Adds an XMPP resource to the shared user name and password; the two-argument constructor leaves
 * it null, and setResource can change it after construction.
 */
package com.drariria.notifier.im.xmpp;

import com.drariria.notifier.im.User;

public class XmppUser extends User {
    private String resource;
    
    public XmppUser(String userName, String password, String resource) {
        super(userName, password);
        this.resource = resource;
    }

    public XmppUser(String userName, String password) {
        super(userName, password);
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }
}

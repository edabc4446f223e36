package com.drariria.sso.auth;

import javax.servlet.ServletRequest;

/**
 * Interface for classes which extract the username
 * from client-side credentials. User of this 
 * interface obtains authentication at the Web server
 * or application server layer. Presumably that element
 * performed proper authentication, so a concrete TrustHandler 
 * implementation may do little more than check the 
 * presence and format of the username.
 *
 */
public interface TrustHandler extends AuthHandler {
    /**
     * Returns the username from client-side credentials that the web or application server layer
     * has already authenticated.
     */
    String getUsername(ServletRequest request);
}

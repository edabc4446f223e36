package com.drariria.sso.auth;

/**
 * Base interface for classes which authenticate 
 * credentials or trust client-side credentials.
 *
 * Implementing classes should not use the "implements"
 * keyword; use either PasswordHandler 
 * or TrustHandler.
 *
 * @see PasswordHandler
 * @see TrustHandler
 *
 */
public interface AuthHandler {

}

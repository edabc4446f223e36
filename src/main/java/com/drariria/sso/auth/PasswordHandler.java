package com.drariria.sso.auth;

/**
 * Interface for classes which handle authentication of
 * username/password style credentials.
 *
 */
public interface PasswordHandler extends AuthHandler {
    /**
     * Returns true only when the username and password pair is accepted.
     */
    boolean authenticate(String username, String password);
}

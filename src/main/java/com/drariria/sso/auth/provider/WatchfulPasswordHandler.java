package com.drariria.sso.auth.provider;

import com.drariria.sso.auth.PasswordHandler;

/**
 * Base of the password handlers the sign-in uses (SampleHandler, LdapHandler); a handler is
 * chosen by its class name and asked through PasswordHandler.authenticate.
 */
public abstract class WatchfulPasswordHandler implements PasswordHandler {
}

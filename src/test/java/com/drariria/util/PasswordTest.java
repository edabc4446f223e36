package com.drariria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordTest {

    /** The stored password is the MD5 hex the login page sends (auth-type md5). */
    @Test
    public void storesMd5AndChecksTheOldPassword() {
        String stored = Password.createPassword("admin");
        assertEquals("21232f297a57a5a743894a0e4a801fc3", stored);
        // The stored hex matches whatever its letter case, while the password itself is
        // case-sensitive.
        assertTrue(Password.authenticatePassword(stored.toUpperCase(), "admin"));
        assertFalse(Password.authenticatePassword(stored, "Admin"));
    }
}

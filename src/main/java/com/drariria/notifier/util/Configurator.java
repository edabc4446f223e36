package com.drariria.notifier.util;

import com.drariria.notifier.ConfigFileMalformatedtException;
import com.drariria.notifier.ConfigFileNotFoundException;
import com.drariria.notifier.Notifier;

/**
 * Interface for configuration
 */

public interface Configurator {
    /**
     * Will be called by every notifier entity. Every notifier should implement this method to
     * perform initial configuration.
     *
     */
    public abstract void doConfigure(Notifier notifier)
        throws ConfigFileMalformatedtException, ConfigFileNotFoundException;
}

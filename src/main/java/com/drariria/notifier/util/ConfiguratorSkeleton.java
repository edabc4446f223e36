package com.drariria.notifier.util;

import com.drariria.notifier.ConfigFileMalformatedtException;
import com.drariria.notifier.ConfigFileNotFoundException;
import com.drariria.notifier.Notifier;

/**
 * Base with a no-op doConfigure, so subclasses override only what they need.
 */
public abstract class ConfiguratorSkeleton implements Configurator {

    /**
     * Does nothing by default; subclasses override it to read their own configuration.
     */
    public ConfiguratorSkeleton() {
    }

    /**
     * Will be called by every Notifier entity. Every notifier should implement this method to
     * perform initial configuration.
     *
     * @param notifier
     * @throws ConfigFileMalformatedtException
     * @throws ConfigFileNotFoundException
     */
    public void doConfigure(Notifier notifier) throws ConfigFileMalformatedtException,
        ConfigFileNotFoundException {
    }
}

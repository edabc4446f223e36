package com.drariria.workflow.config;

import com.drariria.workflow.util.VariableResolver;
import com.opensymphony.workflow.FactoryException;

/**
 * The engine's configuration as the platform uses it: loaded from osworkflow.xml on the class
 * path, and resolving ${...} variables for the notify functions.
 */
public interface Configuration extends com.opensymphony.workflow.config.Configuration {

    /**
     * Loads osworkflow.xml from the class path.
     */
    void load() throws FactoryException;

    /**
     * Expands ${...} in a string against a context map and property set.
     */
    VariableResolver getVariableResolver();
}

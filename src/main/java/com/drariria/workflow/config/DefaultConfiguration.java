/*
 * Adds to the engine's default configuration a load() without a URL, and one shared resolver that
 * hands ${...} expressions to the engine's ScriptVariableParser.
 */
package com.drariria.workflow.config;

import com.drariria.workflow.util.VariableResolver;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.util.ScriptVariableParser;

import java.util.Map;

/**
 * The engine's default configuration (persistence and factory named in osworkflow.xml), with the
 * engine's ${...} parser as variable resolver.
 */
public class DefaultConfiguration extends com.opensymphony.workflow.config.DefaultConfiguration
        implements Configuration {

    /**
     * The shared configuration BasicWorkflow uses unless another is set.
     */
    public static DefaultConfiguration INSTANCE = new DefaultConfiguration();

    /**
     * Holds no state, so one instance serves every configuration.
     */
    private static final VariableResolver RESOLVER = new VariableResolver() {
        public Object translateVariables(String str, Map context, PropertySet ps) {
            return ScriptVariableParser.translateVariables(str, context, ps);
        }
    };

    public void load() throws FactoryException {
        // A null URL leaves the engine to locate osworkflow.xml itself.
        load(null);
    }

    public VariableResolver getVariableResolver() {
        return RESOLVER;
    }
}

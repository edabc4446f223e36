package com.drariria.notifier.util;

import java.util.HashMap;

public class ConfiguratorFactory {
    /*
     * The class returned by this factory must implement Configurator
     */
	public static Configurator createConfigurator(HashMap configHash) {
    	return new PropertiesConfigurator(configHash);
    }
}

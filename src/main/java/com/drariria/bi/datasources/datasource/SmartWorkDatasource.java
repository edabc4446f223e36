package com.drariria.bi.datasources.datasource;

import java.util.Properties;

/**
 * A configured data source: its name, its type and the connection properties (keys from
 * ISmartWorkConnection.KEYS).
 */
public class SmartWorkDatasource {

	/** Data source types; the names are those of ISmartWorkConnection.DATASOURCES. */
	public enum Type {
		/**
		 * Keep each name equal to its entry in ISmartWorkConnection.DATASOURCES, since the two are
		 * matched by name.
		 */
		OLAP
	}

	private final String name;
	private final Type type;
	private final Properties properties;

	public SmartWorkDatasource(String name, Type type, Properties properties) {
		this.name = name;
		this.type = type;
		// The properties object is kept as passed, so later changes by the caller show through
		// getProperties.
		this.properties = properties;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	public Properties getProperties() {
		return properties;
	}
}

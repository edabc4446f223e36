package com.drariria.bi.datasources.connection;

import java.sql.DriverManager;
import java.util.Properties;

/**
 * OLAP data source connection: loads the configured driver and opens a JDBC connection (an OLAP
 * driver such as olap4j's is a JDBC driver) at the "location" URL with username and password.
 */
public class SmartWorkOlapConnection implements ISmartWorkConnection {

	private final String name;
	private Properties properties;
	private java.sql.Connection connection;

	public SmartWorkOlapConnection(String name, Properties properties) {
		this.name = name;
		this.properties = properties;
	}

	@Override
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	@Override
	public boolean connect(Properties properties) throws Exception {
		setProperties(properties);
		return connect();
	}

	@Override
	public boolean connect() throws Exception {
		// Without a URL it returns false instead of throwing.
		if (!initialized())
			return false;
		String driver = properties.getProperty(DRIVER_KEY);
		// With no driver name, nothing is loaded, and a driver already registered with
		// DriverManager must accept the URL.
		if (driver != null && driver.length() > 0)
			Class.forName(driver);
		connection = DriverManager.getConnection(properties.getProperty(URL_KEY),
				properties.getProperty(USERNAME_KEY), properties.getProperty(PASSWORD_KEY));
		// DriverManager.getConnection throws on failure rather than returning null, so a failed
		// connect surfaces as an exception.
		return connection != null;
	}

	/** True when the connection URL is set; driver, user and password may be empty. */
	@Override
	public boolean initialized() {
		return properties != null && properties.getProperty(URL_KEY) != null;
	}

	@Override
	public String getDatasourceType() {
		return OLAP_DATASOURCE;
	}

	@Override
	public Object getConnection() {
		return connection;
	}

	@Override
	public String getName() {
		return name;
	}
}

package com.drariria.rdpserver.rdp5.rdpdr;

/**
 * Stand-in for a redirected printer of the RDP client (served by no registry): name, driver and
 * whether it is the default printer.
 */
public class Printer {
	private final String name;
	private final String driver;
	private final boolean isDefault;

	public Printer(RdpdrChannel channel, String name, String driver, boolean isDefault) {
		this.name = name;
		this.driver = driver;
		this.isDefault = isDefault;
	}

	public String getName() {
		return name;
	}

	public String getDriver() {
		return driver;
	}

	public boolean isDefault() {
		return isDefault;
	}
}

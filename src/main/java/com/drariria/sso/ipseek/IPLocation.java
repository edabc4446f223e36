package com.drariria.sso.ipseek;

/**
 * Where an IP address is: its country and area, as an IPSeeker finds them.
 */
public class IPLocation {
	/**
	 * Both values are kept as passed and never change.
	 */
	private final String country;
	private final String area;

	public IPLocation(String country, String area) {
		this.country = country;
		this.area = area;
	}

	public String getCountry() {
		return country;
	}

	public String getArea() {
		return area;
	}
}

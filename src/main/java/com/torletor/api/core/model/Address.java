/*
 * Holds one address as a value object: the constructor sets every field once, and there are no
 * setters, so fields are only read back through the getters. It implements IAddress, which
 * declares no methods. It is Serializable so it can be stored or sent together with the objects
 * that hold it.
 */
package com.torletor.api.core.model;

import com.torletor.api.opensocial.model.IAddress;

import java.io.Serializable;

/**
 * One row of address_base, cached by CertManager under its oid and held by organizations.
 */
public class Address implements IAddress, Serializable {
	/**
	 * Kept fixed so edits to the class body do not change the stream version; changing it makes
	 * earlier serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String country;
	/**
	 * Boxed Float, so a missing coordinate can be null instead of 0.0.
	 */
	private Float latitude;
	private Float longitude;
	private String locality;
	private String postalCode;
	private String region;
	private String streetAddress;
	private String type;
	private String formatted;
	private boolean primary;

	public Address(String id, String country, Float latitude, Float longitude, String locality,
			String postalCode, String region, String streetAddress, String type, String formatted,
			boolean primary) {
		this.id = id;
		this.country = country;
		this.latitude = latitude;
		this.longitude = longitude;
		this.locality = locality;
		this.postalCode = postalCode;
		this.region = region;
		this.streetAddress = streetAddress;
		this.type = type;
		this.formatted = formatted;
		this.primary = primary;
	}

	public String getId() {
		return id;
	}

	public String getCountry() {
		return country;
	}

	public Float getLatitude() {
		return latitude;
	}

	public Float getLongitude() {
		return longitude;
	}

	public String getLocality() {
		return locality;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getRegion() {
		return region;
	}

	public String getStreetAddress() {
		return streetAddress;
	}

	public String getType() {
		return type;
	}

	public String getFormatted() {
		return formatted;
	}

	public boolean isPrimary() {
		return primary;
	}
}

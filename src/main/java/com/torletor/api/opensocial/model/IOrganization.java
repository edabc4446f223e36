package com.torletor.api.opensocial.model;

/**
 * An organization (OpenSocial model), implemented by com.torletor.api.core.model.Organization.
 */
public interface IOrganization {
	String getName();

	String getType();

	String getWebpage();

	IAddress getAddress();

	String getDescription();

	/**
	 * A boxed Boolean, so null is a third state besides true and false.
	 */
	Boolean getPrimary();
}

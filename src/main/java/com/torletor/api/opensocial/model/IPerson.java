package com.torletor.api.opensocial.model;

/**
 * A person (OpenSocial model); an Atom entry is made from its id and display name.
 */
public interface IPerson {
	/**
	 * Written as "urn:guid:" plus this id, e.g. "urn:guid:42".
	 */
	String getId();

	String getDisplayName();
}

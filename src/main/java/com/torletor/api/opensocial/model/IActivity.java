package com.torletor.api.opensocial.model;

/**
 * An activity of a user (OpenSocial model), written out as an Atom entry.
 */
public interface IActivity {
	/**
	 * AtomEntry uses this id as is, unlike a person's id, which gets a "urn:guid:" prefix.
	 */
	String getId();

	String getTitle();

	String getUserId();

	String getAppId();

	String getStreamTitle();

	String getStreamUrl();
}

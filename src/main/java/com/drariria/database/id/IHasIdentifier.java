package com.drariria.database.id;

/**
 * Interface for persistent objects that have IIdentifiers.
 */
public interface IHasIdentifier {
	/**
	 * Returns the identifier of this persistent object.
	 */
	public IIdentifier getIdentifier();
}

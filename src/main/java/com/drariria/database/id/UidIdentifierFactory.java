/*
 * Makes a new UidIdentifier on each call, holding the factory's lock while doing so.
 */
package com.drariria.database.id;

public class UidIdentifierFactory implements IIdentifierFactory {
	@Override
	public synchronized IIdentifier createIdentifier() {
		return new UidIdentifier();
	}
}

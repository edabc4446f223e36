/*
 * Contract for objects that produce a new IIdentifier on each request.
 */
package com.drariria.database.id;

public interface IIdentifierFactory {
	public IIdentifier createIdentifier();
}

package com.drariria.database.id;

import java.io.Serializable;

public interface IIdentifier extends Serializable {

	/**
	 * Redeclared abstract so every identifier must supply its own string, equality and hash.
	 */
	@Override
	public abstract String toString();

	/**
	 * Overridden equals method.  
	 * 
	 * @param obj
	 * @return true if the two are equal, false otherwise
	 */
	@Override
	public abstract boolean equals(Object obj);

	@Override
	public abstract int hashCode();

}

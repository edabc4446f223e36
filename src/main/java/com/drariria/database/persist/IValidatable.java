package com.drariria.database.persist;

/**
 * A header interface that defines the standard validation interface.
 */
public interface IValidatable {
	/**
	 * Checks whether the object is valid.
	 * <P>
	 * @return a <b><code>boolean</code></b> flag that is true if the object is valid.
	 */
	public boolean isValid();
}

package com.drariria.database.persist;

/**
 * A header interface that defines the <code>isDirty</code> method.
 */
public interface IDirty {
	/**
	 * returns true if the object has been modified without saving it yet.
	 * <P>
	 * @return a <b><code>boolean</code></b> flag that is true if the object has been changed but not saved.
	 */
	public boolean isDirty();

}

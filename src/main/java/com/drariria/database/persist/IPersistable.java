package com.drariria.database.persist;

/**
 * An object that can be loaded and saved, and that reports whether it is dirty and valid.
 */
public interface IPersistable extends IDirty, IValidatable {	
	/**
	 * Loads the object's persisted state.
	 */
	public void load();
	public void save();	
}

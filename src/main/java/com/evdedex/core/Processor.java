/*
 * Abstract base that holds a status, size and name; subclasses supply getCurrent, and fail does
 * nothing here.
 */
package com.evdedex.core;

public abstract class Processor {

	protected String status;
	protected int size;
	protected String name;

	public void changeStatus(String status) {
		this.status = status;
	}

	public void fail() {

	}

	public abstract int getCurrent();
}

package com.drariria.database.id;

/**
 * A simple Identifier factory that returns IntegerIdentifiers whose values
 * are sequentially increased, starting at the given initial value (0 by default).
 */
public class IntegerIdentifierFactory implements IIdentifierFactory {
	/**
	 * Next value to hand out; it wraps to negative after Integer.MAX_VALUE.
	 */
	private int _next;

	public IntegerIdentifierFactory(){
		this(0);
	}

	public IntegerIdentifierFactory(int initialValue) {
		_next = initialValue;
	}

	@Override
	public synchronized IIdentifier createIdentifier() {
		return new IntegerIdentifier(_next++);
	}
}

/*
 * Wraps an int as an identifier whose text, equality and hash all come from that int, so equal
 * values give equal identifiers and hashes.
 */
package com.drariria.database.id;

/**
 * An identifier holding an int, as IntegerIdentifierFactory hands them out.
 */
public class IntegerIdentifier implements IIdentifier {
	private static final long serialVersionUID = 1L;

	private final int value;

	public IntegerIdentifier(int value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IntegerIdentifier && ((IntegerIdentifier) obj).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}
}

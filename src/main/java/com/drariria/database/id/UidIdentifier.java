package com.drariria.database.id;

import java.util.UUID;

/**
 * An identifier that is unique across machines and runs (a random UUID); its text can be read
 * and set as the bean property "string" (see UidIdentifierBeanInfo).
 */
public class UidIdentifier implements IIdentifier {
	private static final long serialVersionUID = 1L;

	private String value;

	public UidIdentifier() {
		// Each new instance gets a fresh random UUID; setString replaces it with the given text.
		value = UUID.randomUUID().toString();
	}

	public void setString(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares the text exactly, case included. A null set through setString makes equals and
		// hashCode throw NullPointerException.
		return obj instanceof UidIdentifier && ((UidIdentifier) obj).value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}

/*
 * Declares writing single one or zero bits or n-bit ints, with a running bit count and padding.
 */
package com.drariria.util.json.zip;

import java.io.IOException;

public interface BitWriter {

	long nrBits();

	void one() throws IOException;

	void pad(int n) throws IOException;

	void write(int i, int n) throws IOException;

	void zero() throws IOException;

}

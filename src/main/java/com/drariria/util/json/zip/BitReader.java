/*
 * Declares reading input as single bits or n-bit ints, with a running bit count and padding.
 */
package com.drariria.util.json.zip;

import java.io.IOException;

public interface BitReader {

	boolean bit() throws IOException;

	long nrBits();

	boolean pad(int n) throws IOException;

	int read(int n) throws IOException;

}

/*
 * Holds the constant none, equal to -1, which any implementing type inherits.
 */
package com.drariria.util.json.zip;

public interface None {

	int none = -0x1;
}

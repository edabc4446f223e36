/*
 * Gathers JSONWriter output in its own StringWriter; toString returns it only when mode is 'd',
 * and null otherwise.
 */
package com.drariria.util.json;

import java.io.StringWriter;

import org.json.JSONWriter;

public class JSONStringer extends JSONWriter {

	public JSONStringer() {
		super(new StringWriter());
	}

	@Override
	public String toString() {
		return this.mode == 'd' ? this.writer.toString() : null;
	}
}

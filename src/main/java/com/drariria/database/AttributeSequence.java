/*
 * Attribute whose value names a database sequence; it caches the last value read or drawn, so
 * later getCurrent calls skip the database.
 */
package com.drariria.database;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.SQLUtils;

public class AttributeSequence extends AttributeCommon {
	private static final long serialVersionUID = 1L;

	private String currentValue = null;

	protected AttributeSequence(String id, String columnId, String type,
			String name, String value) {
		super(id, columnId, type, name, value);
	}

	public String getCurrent(Connection conPlat) {
		if (this.currentValue != null) {
			return this.currentValue;
		}
		try {
			this.currentValue = SQLUtils.getCurrentVal(conPlat.con, this.getValue());
		} catch (Exception e) {
			// Any failure is wrapped in Err with CODE_ERROR and the cause's message; the cache
			// stays null, so the next call queries again.
			throw new Err(Err.CODE_ERROR, new StringBuilder(
					"AttributeSequence获取当前值错误，原因").append(e.getMessage())
					.toString(), e);
		}
		return this.currentValue;
	}

	public String getNext(Connection conPlat) {
		// Always draws a new value and overwrites the cache, which getCurrent then returns.
		this.currentValue = SQLUtils.getNextVal(conPlat, value);
		return this.currentValue;
	}

	public String getSequenceId() {
		return value;
	}
}

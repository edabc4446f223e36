/*
 * Attribute whose value is a dictionary option id; getOptionId returns it directly, and getDict
 * resolves the Dict through a platform connection.
 */
package com.drariria.database;

import com.drariria.Connection;
import com.drariria.dictionary.Dict;
import com.drariria.dictionary.DictFactory;

// 一般直接使用optionId（即value），需要操作Dict时再通过getDict查找
public class AttributeDict extends AttributeCommon {
	private static final long serialVersionUID = 1L;

	String oid = "-1l";

	protected AttributeDict(String id, String columnId, String type,
			String name, String optionId) {
		super(id, columnId, type, name, optionId);
		try {
			this.oid = optionId;
		} catch (Exception e) {
			this.oid = "-1l";
		}
	}

	public String getOptionId() {
		return value;
	}

	public Dict getDict(Connection conPlat) {
		if (this.oid.equals("-11"))
			return null;
		// Looks up the dictionary through the DictFactory singleton, keyed by the option id held
		// in oid.
		return DictFactory.getInstance().getDict(conPlat, oid);
	}

}

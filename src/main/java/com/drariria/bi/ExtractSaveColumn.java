/*
 * A copy of a table column with the same metadata and key flags, plus a value slot that
 * ExtractSave sets for each row before processing it.
 */
package com.drariria.bi;

import com.drariria.database.Column;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;

/**
 * @see com.drariria.database.MetaColumn
 */
public class ExtractSaveColumn extends MetaColumn {
	/**
	 * Holds the supplied value, null, or ExtractSave's not-supplied marker.
	 */
	protected Object value = null;

	public ExtractSaveColumn(Column column) {
		super(MetaFactory.getObject(column.getObjectId()), column
				.getObjectId(), column.getId(), column.getLname(), column
				.getPname(), column.getDataType(), column.getLength(), column
				.isNotNull(), column.getDefaultValue(), column.getSpecialSet(),
				column.getUnit(), column.getDecimalDigits(), column
						.getColumnIndex());
		// The key flags are copied separately because the superclass constructor takes no key
		// arguments.
		PrimaryKey = column.isPrimaryKey();
		ForeignKey = column.hasForeignKey();
	}

	protected Object getValue() {
		return value;
	}

	protected void setValue(Object value) {
		this.value = value;
	}
}

/*
 * Writes one JSON field descriptor per column into a caller-supplied StringBuilder, such as
 * {"name":"qty","type":"int","useNull":"true"}. Combined columns get type "auto" directly, while
 * other columns go through the inherited deal call, and the overridden type and special-set hooks
 * below each append the type value. A hook may close that value and open another key, leaving the
 * last value unterminated so the closing "\"}" appended by appendField or appendColmnField
 * completes it. No separator is written between descriptors, so callers must add commas
 * themselves.
 */
package com.drariria.ui.core.list;

import com.drariria.database.Column;
import com.drariria.database.ColumnDivider;
import com.drariria.ui.core.utils.ICombineValueColumn;
import com.drariria.ui.core.utils.Param;

public class ModelField extends ColumnDivider {
	/**
	 * Owned by the caller and never reset, so one instance keeps appending consecutive descriptors
	 * to the same buffer.
	 */
	StringBuilder sb = null;

	public ModelField(StringBuilder str) {
		sb = str;
	}
	
	public void appendField(Param param, ICombineValueColumn c) throws Exception {
		// Uses the column's pname as the descriptor name.
		appendField(param,c,c.getPname());
	}
	

	public void appendField(Param param, ICombineValueColumn c,String title) throws Exception {
		sb.append("{\"name\":\"").append(title).append("\",\"type\":\"");
		if (c.isCombine()) {
			sb.append("auto");
		}else deal(param, c);
		sb.append("\"}");
	}
	
	public void appendColmnField(Param param, ListColumn c) throws Exception {
		appendColmnField(param,c,c.getPname());
	}
	

	public void appendColmnField(Param param, ListColumn c,String title) throws Exception {
		// The widget id becomes "name" and the title becomes "fieldName", unlike appendField where
		// the title itself is the name.
		sb.append("{\"name\":\"").append(c.getWidgetId()).append("\",\"fieldName\":\"").append(title).append("\",\"type\":\"");
		if (c.isCombine()) {
			sb.append("auto");
		}else deal(param, c);
		sb.append("\"}");
	}

	@Override
	protected void SpecialSetAutoIncrease(Param param, Column c)
			throws Exception {
		// Auto-increase and related-user-id-sequence columns are both reported as nullable ints
		// through TypeINT.
		TypeINT(param, c);
	}

	@Override
	protected void SpecialSetRelatedUserIdSequence(Param param, Column c)
			throws Exception {
		TypeINT(param, c);
	}

	@Override
	protected void SpecialSetNow(Param param, Column c) throws Exception {
		// Columns filled with the current time are typed as plain dates through TypeDATE.
		TypeDATE(param, c);
	}

	@Override
	protected void SpecialSetFileType(Param param, Column column)
			throws Exception {
		// Adds a "special" key after the type, giving for example
		// "type":"string","special":"fileType".
		sb.append("string").append("\",\"special\":\"")
				.append("fileType");
	}

	@Override
	protected void SpecialSetFileSize(Param param, Column column)
			throws Exception {
		sb.append("int").append("\",\"special\":\"").append("fileSize");
	}

	@Override
	protected void SpecialSetFileName(Param param, Column column)
			throws Exception {
		sb.append("string").append("\",\"special\":\"").append("fileName");
	}
	
	@Override
	protected void TypeDATE(Param param, Column c) throws Exception {
		sb.append("date");
	}

	@Override
	protected void SpecialSetCreateDate(Param param, Column c)
			throws Exception {
		sb.append("date");
	}

	@Override
	protected void SpecialSetUpdateDate(Param param, Column c)
			throws Exception {
		sb.append("date");
	}
	
	@Override
	protected void TypeFLOAT(Param param, Column c) throws Exception {
		// Gives "type":"float","useNull":"true", and TypeINT follows the same pattern for ints.
		sb.append("float").append("\",\"useNull\":\"").append("true");
	}

	@Override
	public void SpecialSetDateFormat(Param param, Column c) {
		// Each format appends "date" plus a dateFormat key, and any other special set appends
		// nothing, leaving the descriptor as "type":"".
		switch (c.getSpecialSet()) {
		case YYYYMM:
			sb.append("date").append("\",\"dateFormat\":\"")
					.append("Y/m");
			break;
		case YYYYS:
			sb.append("date").append("\",\"dateFormat\":\"")
					.append("Y/m");
			break;
		case YYYY:
			sb.append("date").append("\",\"dateFormat\":\"")
					.append("Y");
			break;
		case YYYYMMDD:
			sb.append("date").append("\",\"dateFormat\":\"")
					.append("Y/m/d");
			break;
		case YYYYMMDDHHMMSS:
			sb.append("date").append("\",\"dateFormat\":\"")
					.append("Y/m/d H:i:s");
			break;
		case YYYYMMDDHHMM:
			sb.append("date").append("\",\"dateFormat\":\"")
					.append("Y/m/d H:i");
			break;
		default:
			break;
		}
	}

	@Override
	protected void TypeINT(Param param, Column c) throws Exception {
		sb.append("int").append("\",\"useNull\":\"").append("true");
	}

	@Override
	protected void defaultOperation(Param param, Column c) throws Exception {
		// Any case not handled by another hook is typed as a string.
		sb.append("string");
	}
}

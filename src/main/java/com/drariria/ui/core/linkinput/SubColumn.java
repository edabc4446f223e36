/*
 * An InputColumn for a detail table that also holds an int referenceTo. The constructor passes
 * every argument unchanged to InputColumn.
 */
package com.drariria.ui.core.linkinput;

import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.utils.CtrlType;

public class SubColumn extends InputColumn {
	private static final long serialVersionUID = 1L;
	public SubColumn(String columnId, CtrlType ctrlType, String maxLength,
			int width, boolean wrapFlag, String linkWidget, boolean hideFlag,
			boolean readonlyFlag, String plus, String title,
			String annotation, String queryId, String queryColumn,
			String minLength, String textreportId, String regex,
			String regextext, String defaultValue, String optionId,String fieldSet,String extension) {
		super(columnId, ctrlType, maxLength, width, wrapFlag, linkWidget, hideFlag,
				readonlyFlag, plus, title, annotation, queryId, queryColumn,
				minLength, textreportId, regex, regextext, defaultValue,
				optionId,fieldSet,extension);
	}
	/**
	 * Stays -1 until setReferenceTo assigns it.
	 */
	int referenceTo = -1;
	public int getReferenceTo(){
		return referenceTo;
	}
	public void setReferenceTo(int  referenceTo){
		this.referenceTo = referenceTo;
	}
}

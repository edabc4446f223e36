/*
 * Gives read and write access to the id of the table an input works on.
 */
package com.drariria.ui.core.input;

public interface InputOperation {

	public String getTableId();
	
	public void setTableId(String tableId);
	

}

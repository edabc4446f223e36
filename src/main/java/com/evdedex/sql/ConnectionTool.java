/*
 * Contract for a connection's type, name, alias test and object-name parsing.
 */
package com.evdedex.sql;

public interface ConnectionTool {
	public int getType();

	public String getConnectionName();

	public boolean containsAlias(String alias);
	
	public String parseObjectName(String name);
}

/*
 * Wraps PostgreSQL connections as PostgreSQLConnection handlers and inherits data source creation
 * from ConnectionFactory.
 */
package com.evdedex.sql;

import java.sql.Connection;

public class FactoryPOSTGRESQL extends ConnectionFactory{
	@Override
	public PostgreSQLConnection getConnection(Connection con,Connection nativeConnection, GenericDataSource gdc) {
		return new PostgreSQLConnection(con,nativeConnection,gdc);
	}

}

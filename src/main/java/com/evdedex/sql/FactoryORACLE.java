/*
 * Builds an Oracle data source from a JNDI Reference through a factory class loaded at run time,
 * turns on connection caching under the given name, and wraps its connections as OracleConnection
 * handlers.
 */
package com.evdedex.sql;

import java.sql.Connection;
import java.util.HashMap;

import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import oracle.jdbc.pool.OracleDataSource;

public class FactoryORACLE extends ConnectionFactory {

	@Override
	public GenericDataSource getDataSource(String eDriverFactory, Reference ref, int type, String name,HashMap<String, String> nameMapped) {
		OracleDataSource ods =null;
		try {
			ClassLoader classLoader = getClass().getClassLoader();
			// The factory class is loaded with this class's loader, and any failure from here to
			// the caching calls becomes an IllegalStateException naming the data source.
			ObjectFactory objectFactory = (ObjectFactory) classLoader.loadClass(eDriverFactory).newInstance();
			ods=(OracleDataSource) objectFactory.getObjectInstance(ref,null,null,null);
			ods.setConnectionCachingEnabled(true);
			ods.setConnectionCacheName(name);
		} catch (Exception e) { throw new IllegalStateException("Unable to create Oracle data source " + name, e); }
		return new DataSourceOracle(name,type,ods,this,nameMapped);
	}

	@Override
	public GenericConnection getConnection(Connection con, Connection nativeConnection,GenericDataSource gdc) {
		return new OracleConnection(con, nativeConnection,gdc);
	}
	

}

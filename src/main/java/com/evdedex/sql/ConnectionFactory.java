package com.evdedex.sql;

import java.sql.Connection;
import java.util.HashMap;

import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;
import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

public class ConnectionFactory {

	/**
	 * Any failure while loading or building the source is only printed; a GenericDataSource is
	 * still returned, wrapping a null DataSource.
	 */
	public GenericDataSource getDataSource(String eDriverFactory, Reference ref, int type, String name, HashMap<String, String> nameMapped) {
		DataSource ds = null;
		try {
			ClassLoader loader = getClass().getClassLoader();
			ObjectFactory of = (ObjectFactory) loader.loadClass(eDriverFactory).newInstance();
			ds = (DataSource) of.getObjectInstance(ref, null, null, null);
			// Type 2 must be an OracleDataSource here, or the cast throws and the source comes
			// back with caching left off.
			if (type == 2) { // 对ORACLE采取缓存
				OracleDataSource ods = (OracleDataSource) ds;
				ods.setConnectionCachingEnabled(true);
				ods.setConnectionCacheName(name);
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new GenericDataSource(name, type, ds, this, nameMapped);
	}

	public GenericConnection getConnection(Connection con, Connection nativeConnection, GenericDataSource gdc) {
		return new GenericConnection(con, nativeConnection, gdc);
	}
}

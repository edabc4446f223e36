package com.evdedex.sql;

import com.evdedex.EasyConnection;

import java.sql.Connection;
import java.util.HashMap;

import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;
import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

public class ConnectionFactory {

	/**
	 * Any failure while loading or building the source is thrown as an IllegalStateException
	 * carrying the original cause.
	 */
	public GenericDataSource getDataSource(String eDriverFactory, Reference ref, int type, String name, HashMap<String, String> nameMapped) {
		DataSource ds = null;
		try {
			ClassLoader loader = getClass().getClassLoader();
			ObjectFactory of = (ObjectFactory) loader.loadClass(eDriverFactory).newInstance();
			ds = (DataSource) of.getObjectInstance(ref, null, null, null);
			// An ORACLE source must be an OracleDataSource here, or the cast throws and no source is
			// returned.
			if (type == EasyConnection.ORACLE) { // 对ORACLE采取缓存
				OracleDataSource ods = (OracleDataSource) ds;
				ods.setConnectionCachingEnabled(true);
				ods.setConnectionCacheName(name);
			}
		} catch (InstantiationException e) {
			throw new IllegalStateException("Cannot instantiate data source factory " + eDriverFactory, e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot access data source factory " + eDriverFactory, e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Data source factory not found: " + eDriverFactory, e);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create data source " + name, e);
		}
		return new GenericDataSource(name, type, ds, this, nameMapped);
	}

	public GenericConnection getConnection(Connection con, Connection nativeConnection, GenericDataSource gdc) {
		return new GenericConnection(con, nativeConnection, gdc);
	}
}

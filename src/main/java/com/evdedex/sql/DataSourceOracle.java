/*
 * An Oracle data source that passes a connection_name attribute, set to the source's name, with
 * every connection it opens. That attribute goes to OracleDataSource.getConnection, with or
 * without explicit credentials. The resulting JDBC connection is then wrapped through the shared
 * ConnectionFactory.
 */
package com.evdedex.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

/**
 * Oracle 数据源对象
 * 
 */
public final class DataSourceOracle extends GenericDataSource
{

    /**
     * Created once per source and reused for every connection request.
     */
    protected Properties connAttr = null;

    DataSourceOracle(String name, int type, DataSource ds,
            ConnectionFactory factory, Map<String, String> nameMap)
    {
        super(name, type, ds, factory, nameMap);
        connAttr = new Properties();
        connAttr.setProperty("connection_name", name);
    }

    protected Properties getConnAttr()
    {
        return connAttr;
    }

    @Override
    protected GenericConnection getGenericConnection(String user, String passwd)
            throws SQLException
    {
        OracleDataSource ods = (OracleDataSource) ds;
        Connection con = null;
        // A reference comparison: only the exact CON_NULL_USER_STR object selects the
        // no-credential call, and an equal string built elsewhere takes the user/password path.
        if (user == CON_NULL_USER_STR)
            con = ods.getConnection(connAttr);
        else
            con = ods.getConnection(user, passwd, connAttr);
        return factory.getConnection(con, con, this);
    }

}

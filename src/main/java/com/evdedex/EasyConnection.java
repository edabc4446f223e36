/*
 * Joins the connection, query and connection-tool contracts into one connection type and defines
 * numeric database type codes. Each code is an index into resource and TYPE_TO_NAME, so all three
 * must keep the same order; MYSQL = 3 selects "mysql.xml" and "MYSQL".
 */
package com.evdedex;

import com.evdedex.sql.ConnectionTool;
import com.evdedex.sql.DialResource;
import com.evdedex.sql.QueryTool;

import java.sql.Connection;

/**
 * 数据库链接的封装类。
 *
 */
public interface EasyConnection extends ConnectionTool, QueryTool, Connection {

    public static final int UNKNOWN = 0;
    public static final int SQLSERVER = 1;
    public static final int ORACLE = 2;
    public static final int MYSQL = 3;
    public static final int POSTGRESQL = 4;
    public static final int PHOENIX = 5;

    /**
     * A new database type needs its constant and an entry at the same index in both arrays.
     */
    public static final DialResource[] resource = new DialResource[]{
        new DialResource("unknown.xml"),
        new DialResource("sqlserver.xml"),
        new DialResource("oracle.xml"),
        new DialResource("mysql.xml"),
        new DialResource("postgresql.xml"),
        new DialResource("phoenix.xml")
    };

    public static final String[] TYPE_TO_NAME = new String[]{
        "UNKNOWN",
        "SQLSERVER",
        "ORACLE",
        "MYSQL",
        "POSTGRESQL",
        "PHOENIX"
    };
}

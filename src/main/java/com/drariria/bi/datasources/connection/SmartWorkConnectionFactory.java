/*
 * Turns a configured data source into a live connection: only the OLAP type is handled, by
 * building a SmartWorkOlapConnection from the source's name and properties and then connecting it.
 */
package com.drariria.bi.datasources.connection;

import com.drariria.bi.datasources.datasource.SmartWorkDatasource;

/**
 * 资源连接工厂类.
 */
public class SmartWorkConnectionFactory {
    /**
     * 返回一个SmartWorkConnection连接对象
     * @param datasource 配置数据源
     * @return SmartWorkConnection
     * @throws Exception
     */
    public static ISmartWorkConnection getConnection(SmartWorkDatasource datasource) throws Exception{
        ISmartWorkConnection con;
        switch(datasource.getType()){
        case OLAP:
            con = new SmartWorkOlapConnection(datasource.getName(),datasource.getProperties());
            // A failed connect falls through into default and out of the switch, so the caller
            // gets null, the same as for an unsupported type.
            if(con.connect())
            	return con;
        default:
            
        }
        return null;
    }
}

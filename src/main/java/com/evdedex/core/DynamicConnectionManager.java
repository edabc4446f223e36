package com.evdedex.core;

import com.drariria.util.event.Event;
import com.drariria.util.event.ISystemEventRegister;
import com.drariria.util.event.Listener;
import com.drariria.util.event.SystemEvent;
import com.evdedex.EasyConnection;
import com.evdedex.sql.ConnectionManager;
import com.evdedex.sql.DataSourceManager;
import com.evdedex.sql.GenericDataSource;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class DynamicConnectionManager implements ISystemEventRegister {
    private static DynamicConnectionManager instance = new DynamicConnectionManager();
    /**
     * Maps a user id to that user's data sources, keyed by connection name. A user's entries are
     * dropped when their session is destroyed.
     */
    ConcurrentHashMap<String, HashMap<String, GenericDataSource>> map = new ConcurrentHashMap<String, HashMap<String, GenericDataSource>>();
    ConnectionManager cm = ConnectionManager.currentManager();
    DataSourceManager dsm = cm.getDataSourceManager();

    public static DynamicConnectionManager getInstance() {
        return instance;
    }

    private DynamicConnectionManager() {

    }

    @Override
    public void initializeEvent() {
        SystemEvent.on("SESSION_DESTROY", new Listener() {
            public void handleEvent(Event event) {
                Object args[] = event.getArguments();
                // The user id is expected as the second argument of SESSION_DESTROY.
                String usrId = (String) args[1];
                map.remove(usrId);
            }
        });
    }

    /**
     * 动态添加数据源
     *
     * @param userId
     * @param connectionName
     * @param url
     * @param user
     * @param passwd
     * @param maped
     * @throws Exception
     * @see DataSourceManager
     */
    public void createDataSource(String userId, String connectionName, String url, String user, String passwd, String maped) throws Exception {
        // This get-then-put is not atomic. Two concurrent first calls for the same user can each
        // create a map, and the put that runs last replaces the other.
        HashMap<String, GenericDataSource> hm = map.get(userId);
        if (hm == null) {
            hm = new HashMap<String, GenericDataSource>();
            map.put(userId, hm);
        }
        DataSourceManager dsm = cm.getDataSourceManager();
        GenericDataSource gds = dsm.getDynamicDataSource(connectionName, url, user, passwd, maped);
        // A repeated connection name replaces that user's earlier data source.
        hm.put(connectionName, gds);
    }

    /**
     * 返回配置好的动态连接池
     *
     * @param userId
     * @param connectionName
     * @return
     * @throws SQLException
     */
    public EasyConnection getConnection(String userId, String connectionName) throws SQLException {
        // A connection is returned only when the DataSourceManager does not report the name as static and
        // a data source was created for this user. Otherwise the result is null.
        if (!dsm.isStatic(connectionName) && map.containsKey(userId)) {
            GenericDataSource gds = map.get(userId).get(connectionName);
            if (gds != null) {
                return gds.getConnection(GenericDataSource.CON_NULL_USER_STR, null);
            }
        }
        return null;
    }
}

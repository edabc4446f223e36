/*
 * Hands out one random UUID string for each pair of workflow instance and user, using keys of the
 * form "instanceId::userId". Each value is kept in the wflist_store table and in the in-memory map
 * of the single shared instance. getRandom looks in the map first, then in the table, and only
 * then creates and inserts a new value; remove clears both.
 */
package com.drariria.ui.workflow;

import com.drariria.Connection;

import java.util.HashMap;
import java.util.UUID;

/**
 * 随机数字管理，记录和使用状态量信息，设置记录的储存单位为：工作流实例ID-用户；
 * 在用实例删除或者用户退出时，应当将记录删除；
 */
public class RandomStore {
    public static RandomStore instance = null;

    //记录随机数：工作流实例-用户ID 随机数
    private final HashMap<String, String> randomCache = new HashMap<String, String>();
    private final Object lock = new Object();

    /**
     * Creates the one instance lazily; the method is synchronized so two first calls made at the
     * same time cannot build two separate caches.
     */
    public static synchronized RandomStore getInstance() {
        if( instance == null ) {
            instance = new RandomStore();
        }

        return instance;
    }

    private RandomStore() {

    }

    /**
     * 获取随机数
     * @param con 连接
     * @param key 工作流实例id::用户id
     */
    public String getRandom( Connection con, String key ) {
        String randomString = null;

        randomString = randomCache.get( key );
        if( randomString != null ) {
            return randomString;
        }

        // The lookup and the insert run under lock and check the map again, so two threads asking
        // for the same new key insert only one row.
        synchronized( lock ) {
            randomString = randomCache.get( key );
            if( randomString != null ) {
                return randomString;
            }

            // The part before "::" is the instance id and the part after it is the user id; for
            // example "wf9::u3" gives instance "wf9" and user "u3". A key without "::" throws
            // ArrayIndexOutOfBoundsException.
            String[] keyArray = key.split( "::" );
            String userId = keyArray[ 1 ];
            String instanceId = keyArray[ 0 ];

            String[] rows = con.getRow( "select random_string " +
                    " from $[work].wflist_store where user_id=? and instance_id=? ",
                    new String[]{ userId, instanceId } );
            if( rows != null ) {
                randomString = rows[ 0 ];
                randomCache.put( key, randomString );
                return randomString;
            }

            randomString = UUID.randomUUID().toString();
            con.exec( "insert into $[work].wflist_store(user_id,instance_id,random_string) VALUES (?,?,?)",
                    new String[]{ userId, instanceId, randomString } );

            randomCache.put( key, randomString );
            return randomString;
        }
    }

    public void remove( Connection con, String key ) {
        synchronized( lock ) {
            String[] keyArray = key.split( "::" );
            String userId = keyArray[ 1 ];
            String instanceId = keyArray[ 0 ];

            con.exec( "delete from $[work].WFLIST_STORE where user_id=? and instance_id=? ",
                    new String[]{ userId, instanceId } );

            // The map entry is dropped after the row is deleted, so the next getRandom for this
            // key creates and stores a fresh value.
            randomCache.remove( key );
        }
    }

}

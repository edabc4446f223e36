/*
 * Keeps a shared cache of Quality objects keyed by object id, behind a lazily created singleton.
 * init fills the cache in one pass from every quality_base row, but only while the cache is empty.
 * getQuality serves cached entries and builds a single Quality from the database on a miss.
 * getQualityArray walks every cached Quality and collects the instance ids matched by the user (or
 * the user's role) and by the user's department. remove, clear and all cache additions share one
 * private lock.
 */
package com.drariria.workbench.quality;

import com.drariria.Connection;
import com.torletor.api.core.model.Dept;
import com.torletor.api.core.model.Role;
import com.torletor.api.core.model.User;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

import java.util.HashSet;
import java.util.Iterator;

/**
 * <strong> 质量检查工厂类</strong>
 * 
 */
public class QualityFactory {

    /**
     * Stays null until the first getInstance call builds the factory.
     */
    public static QualityFactory instance = null;

    public static final String QCache = "QualityCache";

    private Cache<String, Quality> qualityCache = null;

    private final Object lock;

    /**
     * Synchronized so that concurrent first calls cannot each build a factory and each create the
     * cache.
     */
    public static synchronized QualityFactory getInstance() {
        if (instance == null) {
            instance = new QualityFactory();
        }
        return instance;
    }

    /**
     * Default Constructor
     * 
     */
    private QualityFactory() {
        // Make sure cache exists
        CacheProvider cacheProvider = KingleSystem.getCacheProvider();
        // The cache is obtained by its fixed name QCache from the system cache provider.
        qualityCache = cacheProvider.createCache(QCache);
        lock = new Object();
    }

    /**
     * 初始化质量检查列表
     * 
     * @param con
     *            <code>Connection</code> 连接
     */
    public void init(Connection con) {
        // Once anything is cached, including a single entry added by getQuality, init loads
        // nothing further until clear empties the cache.
        if (qualityCache.getSize() == 0) {
            // Each row's columns are passed to Quality positionally in this select order. The
            // empty parameter array is used because the query has no placeholders.
            Object[][] rs = con.getLarges(
                    "select a.object_id,a.logic_name,a.name,a.tab_id,a.quality_type,a.inte,a.note_template,a.have_script,a.note,a.script_content from  $[plat].quality_base a",
                    new String[0]);
            synchronized (lock) {
                for (int i = 0; i < rs.length; i++) {
                    Quality quality = new Quality(con, rs[i][0], rs[i][1],
                            rs[i][2], rs[i][3], rs[i][4], rs[i][5], rs[i][6],
                            rs[i][7], rs[i][8], rs[i][9]);
                    // The key is object_id as a string, which is the same key that getQuality and
                    // remove use.
                    qualityCache.addElement(rs[i][0].toString(), quality);
                }
            }
        }
    }

    /**
     * 根据质量检查Object_id获取质量检查实例
     * 
     * @param con
     *            <code>Connection</code> 连接
     * @param objectId
     *            <code>String</code> 质量检查objectId
     * @return 质量检查实例
     * @see Quality
     */
    public Quality getQuality(Connection con, String objectId) {

        // This fast path reads the cache without taking the lock.
        Quality quality = qualityCache.getElement(objectId);
        if (quality != null)
            return quality;

        synchronized (lock) {
            // Make sure someone didn't already create the
            // quality while we were obtaining the lock
            // try again (double-check pattern)
            quality = qualityCache.getElement(objectId);
            if (quality != null) {
                return quality;
            }

            // On a miss, the Quality is built from the database by id and cached, so later calls
            // return this same object.
            quality = new Quality(con, objectId);
            qualityCache.addElement(objectId, quality);
            return quality;
        }
    }

    /**
     * 获取当前用户的质量检查的列表
     * 
     * @param userId
     *            <code>String</code> 用户Id
     * @return 质量检查列表
     */
    public String getQualityArray(String userId) {
        // The cast assumes the property is a String. When the user has a department, a missing
        // auth_type fails at the equals check below.
        String authType = (String) KingleSystem.getProperty("auth_type");
        User u = User.getUser(userId);
        HashSet<String> set = new HashSet<String>();
        Dept d = u.getDept();
        // A user without a department matches nothing, and the method returns an empty string.
        if (d != null) {

            String deptId = d.getDeptId();
            // Under auth_type "1", every user except ids "0" and "1" is looked up by role id
            // instead of user id.
            if (authType.equals("1") && !userId.equals("0") && !userId.equals("1")) {
                // 如果系统采用角色权限验证机制，则不再使用用户权限，将用户id切换为角色id

                Role r = u.getRole();
                userId = r.getRoleId();
            }
            for (Iterator<String> iterator = qualityCache.keySet().iterator(); iterator
                    .hasNext();) {
                String qualityId = iterator
                        .next();
                Quality quality = qualityCache.getElement(qualityId);

                // Each Quality is queried twice, once for the user or role id and once for the
                // department id. The set keeps an instance found by both lookups, or by several
                // Quality objects, only once.
                String instanceId = quality.getInstanceId(userId);
                if (instanceId != null && !set.contains(instanceId)) {
                    set.add(instanceId);
                }
                instanceId = quality.getInstanceId(deptId);
                if (instanceId != null && !set.contains(instanceId)) {
                    set.add(instanceId);
                }

            }
        }
        // The order comes from the HashSet, so it is not fixed. For example, {A, B} becomes
        // 'A','B' and one id X becomes 'X'.
        String[] qualityArray = new String[set.size()];
        set.toArray(qualityArray);
        StringBuilder instanceString = new StringBuilder(200);
        for (int i = 0; i < qualityArray.length; i++) {
            if (i == 0) {
                instanceString.append("'").append(qualityArray[i]).append("'");
            } else {
                instanceString.append(",").append("'").append(qualityArray[i])
                        .append("'");
            }
        }
        return instanceString.toString();

    }

    /**
     * 根据质量检查objectId删除质量检查列表的质量检查项
     * 
     * @param objectId
     *            <code>String</code> 质量检查objectId
     */
    public void remove(String objectId) {
        synchronized (lock) {
            qualityCache.removeElement(objectId);
        }
    }

    /**
     * 清空质量检查列表
     * 
     */
    public void clear() {
        synchronized (lock) {
            // The size check only skips the clear call when the cache is already empty.
            if (qualityCache.getSize() != 0) {
                qualityCache.clear();
            }
        }
    }

}

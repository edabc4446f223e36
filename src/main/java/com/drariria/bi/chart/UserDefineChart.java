/*
 * Tracks which user and object pairs have a saved custom chart, and builds such a chart from its
 * stored rows. A single instance, made when the class loads, fills a cache with keys
 * "userId-objectId" read from USER_CHART; regist, both remove methods and hasDefined then keep and
 * read that cache as charts are saved or cleared and objects deleted. getChart does not use the
 * cache: it reads the chart row and its series rows from the database and hands them to
 * ChartFactory.
 */
package com.drariria.bi.chart;

import com.drariria.Connection;
import com.drariria.KingleException;
import com.drariria.workbench.ObjectManager;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Iterator;

public class UserDefineChart implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Name under which the cache provider creates the cache.
     */
    public static final String CTCache = "UserDifineChartCache";

    /**
     * 缓存用户对象的图表信息，Pare(userId-objectId)
     */
    private Cache<String, String> cache;

    /**
     * Joins user id and object id into cache keys and is also stored as each cache value; only a
     * key's presence is checked.
     */
    public static String SPLITER = "-";

    /**
     * Created eagerly, so the database load in the constructor runs once, when the class is first
     * loaded.
     */
    private static UserDefineChart _instance = new UserDefineChart();

    /**
     * 查询所有已经自定义过图表的
     */
    private UserDefineChart() {
        Connection conCert = null;
        CacheProvider cacheProvider = KingleSystem.getCacheProvider();
        // Made before the query, so that a failed query leaves an empty cache, not a null one.
        cache = cacheProvider.createCache(CTCache);
        try {
            conCert = ObjectManager.getConnection("cert");
            // The group by yields one row per user and object pair, so each pair is added once.
            String[][] rs = conCert.get("select " + " user_id,object_id " + " from $[cert].USER_CHART group by user_id,object_id");
            
            for (String[] r : rs) {
                cache.addElement(getKeyPare(r[0], r[1]), SPLITER);
            }
        } catch (SQLException | KingleException e) {
            e.printStackTrace();
        } finally {
            if (conCert != null) {
                conCert.close();
            }
        }
    }

    /**
     * 从数据库里取出的信息构建一个图表
     * 
     * @param conCert
     * @param objectId
     * @param userId
     * @param renderType
     * @return
     */
    public Chart getChart(Connection conCert, String objectId, String userId, String renderType) {
        Chart ch = null;
        // Reads 31 columns; chart_id is the last of them, at index 30.
        String[] chartBaseArray = conCert.getRow("select " + "query_id,TITLE,COMBINE_NUM,X_AXIS_VALUE,X_AXIS_FORMAT,X_AXIS_START,VIEW3DDEPTH,SAMPLE_INTERVAL,SAME_SCALE,INNER_COLOR,GRID_COLOR,"
                                                         + "DATA_TOOLTIP,DATA_EDITOR,SHOW_GRID,SAMPLE_REMAIN,YOVERLAP,X_AXIS_SHOW,X_AXIS_ANGLE, DATETIME_FORMAT,X_AXIS_TYPE, "
                                                         + "X_TITLE, LEGEND_SHOW, LEGEND_COLUMNS, LEGEND_POSITION, LEGEND_ALIGN, LEGEND_ANCHOR, LEGEND_INSIDE, LEGEND_ALIGNBY, "
                                                         + "PLOT_TYPE, TICKMARKS_PLACEMENT,chart_id "
                                                         + "from $[cert].USER_CHART " + "  where object_id=?  and user_id=?",
                                                 new String[] { objectId, userId });
        if (chartBaseArray != null && chartBaseArray.length > 0) {
            String chartId = chartBaseArray[30];
            String[][] seriesConfig = conCert.get("select " + "Series_Id,CHART_TYPE,Y_AXIS_FORMAT,Y_AXIS_VALUE,Y_AXIS_POSITION,Y_AXIS_TITLE,Y_AXIS_COLOR,Y_AXIS_TYPE,Y_AXIS_START,UNIT_ID,Y_AXIS_MAX,ATT_AXIS,Y_LEGEND_TITLE "
                                                 + "from $[cert].USER_CHART_SERIES " + "where object_id=?  and user_id=?", new String[] { objectId,
                                                         userId }, 0);
            // Null is returned when the user has no chart row for the object or no series rows.
            if (seriesConfig != null && seriesConfig.length > 0) {
                ch = ChartFactory.getInstance().getChart(chartId, renderType, chartBaseArray, seriesConfig);
            }
        }
        return ch;
    }

    /**
     * 获取单一实例
     * 
     * @return
     */
    public static UserDefineChart getInstance() {
        return _instance;
    }

    /**
     * @param userId
     * @param objectId
     * @return
     */
    public boolean hasDefined(String userId, String objectId) {
        return cache.containsKey(getKeyPare(userId, objectId));
    }

    /**
     * 当QUery对象被删除后
     * 
     * @param objectId
     */
    public void remove(String objectId) {
        // Drops every user's entry for the object by matching keys that end with "-" plus
        // objectId.
        String suffix = SPLITER + objectId;
        Iterator iter = this.cache.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            if (key.endsWith(suffix)) { // 以objectId结尾
                cache.removeElement(key);
            }
        }
    }

    /**
     * 当清空自定义图表后
     * 
     * @param userId
     * @param objectId
     */
    public void remove(String userId, String objectId) {
        // Drops only this user's entry, leaving other users' charts for the same object
        // registered.
        cache.removeElement(getKeyPare(userId, objectId));
    }

    /**
     * 当保存自定义图表后
     * 
     * @param userId
     * @param objectId
     */
    public void regist(String userId, String objectId) {
        // Marks the pair as defined; the stored value is just the separator.
        cache.addElement(getKeyPare(userId, objectId), SPLITER);
    }

    /**
     * @param userId
     * @param objectId
     * @return
     */
    private String getKeyPare(String userId, String objectId) {
        // For example, user "u1" and object "42" give the key "u1-42".
        return userId + SPLITER + objectId;
    }
}

/*
 * A service that keeps each user's recent visit tracks (url, title, type) in memory and syncs them
 * in batches with sharded USERTRACE tables. Each id owns a CachedPack in an access-ordered buffer,
 * which addTracker and loadTrack fetch through getPack. A load reads stored rows and queues the
 * surplus in deleteList. On each run, runTask evicts packs idle longer than sessionLife, moving
 * their unsaved tracks into insertList. process then flushes both queues as delete and insert
 * batches grouped by table. stopService evicts every pack and flushes once more.
 */
package com.evdedex.external;

import com.evdedex.EasyConnection;
import com.evdedex.core.KingleService;
import com.evdedex.core.TaskManager;
import com.evdedex.core.TaskRunnable;
import com.evdedex.sql.ConnectionManager;
import com.evdedex.util.CacheTimer;
import com.drariria.util.Numbers;
import com.drariria.util.Search;
import com.drariria.util.Strings;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class TraceServer extends KingleService implements TaskRunnable {

    private static final int SHOULD_ADD = 0;
    private static final int SHOULD_DELETE = 1;
    private static final int SHOULD_NONE = 2;

    /**
     * 256 MB; a smaller JVM maximum heap only triggers a warning in the constructor.
     */
    private static final int MIN_MEMORY_SIZE = 256 * 1024 * 1024;

    private static final int DEFAULT_PER_COUNT = 15;
    private static final int DEFAULT_MAX_ENTRYS = 1000000;
    private static final int DEFAULT_MIN_ENTRYS = 50000;
    private static final int DEFAULT_SESSION_LIFE = 900000;// 15分钟。

    private int perCount = DEFAULT_PER_COUNT;
    private int maxCachedSize = DEFAULT_MAX_ENTRYS;
    private int minCachedSize = DEFAULT_MIN_ENTRYS;
    private int sessionLife = DEFAULT_SESSION_LIFE;
    private int interval = 120000; // 2分钟。
    /**
     * Number of USERTRACE tables that ids are spread over; see getTableID.
     */
    private int clusterTable = 200;
    /**
     * Connection names; tables are assigned to them round-robin by table id.
     */
    private String[] clusterSource = { "tracker" };

    private int cachedSize = 0;
    private TaskManager monitor = null;

    /**
     * Pending (traceid, tracetime) pairs to delete, filled by CachedPack and drained by process;
     * guarded by its own monitor.
     */
    private LinkedList<long[]> deleteList = new LinkedList<long[]>();
    /**
     * Unsaved tracks from evicted packs, waiting for process to insert them.
     */
    private LinkedList<Track> insertList = new LinkedList<Track>();

    /**
     * Access-ordered (third argument true), so iteration starts at the least recently used pack,
     * which lets runTask stop at the first fresh entry. All access synchronizes on buffer.
     */
    private final LinkedHashMap<Long, CachedPack> buffer = new LinkedHashMap<Long, CachedPack>(5000, 0.6F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, CachedPack> entry) {
            // When a put exceeds maxCachedSize, the eldest pack is flushed into insertList through
            // destroy before it is dropped, so its unsaved tracks are not lost.
            if (size() > maxCachedSize) {
                log.warning(new StringBuilder("缓存池中的条目已经超过定义最大容量（").append(maxCachedSize).append("），请适当调整。 propertie:maxCachedSize")
                        .toString());
                entry.getValue().destroy();
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Each setting is read from conf as a string, with the current default passed as the fallback;
     * clusterSource is a semicolon-separated list.
     */
    public TraceServer(Map conf) {
        perCount = Numbers.toInt((String) conf.get("perCount"), perCount);
        maxCachedSize = Numbers.toInt((String) conf.get("maxCachedSize"), maxCachedSize);
        minCachedSize = Numbers.toInt((String) conf.get("minCachedSize"), minCachedSize);
        sessionLife = Numbers.toInt((String) conf.get("sessionLife"), sessionLife);
        interval = Numbers.toInt((String) conf.get("interval"), interval);
        clusterTable = Numbers.toInt((String) conf.get("clusterTable"), clusterTable);
        String sources = ((String) conf.get("clusterSource"));
        if (sources != null) {
            clusterSource = Search.split(sources, ';');
        }
        log.info(new StringBuilder("\n  clusterTable : ").append(clusterTable).append("\n  clusterSource : ")
                .append(Strings.arrayJoin(clusterSource, ";")).append("\n  perCount : ").append(perCount)
                .append("\n  maxCachedSize : ").append(maxCachedSize).append("\n  minCachedSize : ")
                .append(minCachedSize).append("\n  sessionLife : ").append(sessionLife).append("\n  interval : ")
                .append(interval).toString());

        if (Runtime.getRuntime().maxMemory() < MIN_MEMORY_SIZE) {
            log.warning(new StringBuilder("Java 系统当前内存峰值为 ")
                    .append(Numbers.parseByteFormat(Runtime.getRuntime().maxMemory()))
                    .append(",强烈建议将此参数设置为256MB以上,请使用-Xmx512m 参数启动").toString());
        }
    }

    @Override
    protected void startService() {
        // Only the first start hands this object to a TaskManager, using interval for both timing
        // arguments.
        if (monitor == null) {
            monitor = new TaskManager(this);
            monitor.runNext(interval, interval);
        }
    }

    @Override
    protected void stopService() {
        if (monitor != null) {
            monitor.cancel();
        }
        // 处理内存，将排序好的数据。批量向数据库追加数据，并且删除数据库中的数据。
        long timeout = System.currentTimeMillis() - sessionLife;
        CachedPack[] cps;
        // Takes a snapshot under the lock, then removes each pack one at a time, so destroy runs
        // outside the buffer lock and every unsaved track reaches insertList before the final
        // process call.
        synchronized (buffer) {
            cps = new CachedPack[buffer.size()];
            buffer.values().toArray(cps);
        }
        for (int i = 0; i < cps.length; i++) {
            CachedPack cp = cps[i];
            synchronized (buffer) {
                buffer.remove(cp.id);
            }
            cp.destroy();
        }
        process(); // process all
    }

    /**
     * Orders rows by table id so that rows for the same table sit next to each other and form one
     * batch.
     */
    private final Comparator<long[]> tabComp = new Comparator<long[]>() {
        @Override
        public int compare(long[] o1, long[] o2) {
            return getTableID(o1[0]) - getTableID(o2[0]);
        }
    };

    private final Comparator<Track> trackTabComp = new Comparator<Track>() {
        @Override
        public int compare(Track o1, Track o2) {
            return getTableID(o1.id) - getTableID(o2.id);
        }
    };

    /**
     * Sends all rows gathered in param to one SQL statement on the named connection. Errors are
     * logged, not thrown.
     */
    private void exec(String conName, String sql, List<String[]> param) {
        // Rows are copied out and param is cleared before any database call, so the caller can
        // reuse the list and a failed batch is not retried.
        String[][] params = new String[param.size()][2];
        param.toArray(params);
        param.clear();

        ConnectionManager cm = ConnectionManager.currentManager();
        EasyConnection econ;
        try {
            econ = cm.getConnection(conName);
            econ.exec(sql, params);
        } catch (SQLException e) {
            log.log(Level.WARNING, "更新Tracker 信息时出现错误", e);
            log.log(Level.WARNING, "更新Tracker 信息时出现错误", e.getNextException());
        } finally {
            cm.close();
        }
    }

    /**
     * Drains both queues under their locks, sorts each by table id, and walks the sorted rows. The
     * batch gathered so far is flushed each time the table name changes and once more after the
     * loop. Example with clusterTable 200 and two sources: ids 5 and 205 both map to USERTRACE5 on
     * clusterSource[1] and go out in one batch.
     */
    private void process() {
        log.log(Level.INFO, "回收程序启动。");
        long[][] dels;
        synchronized (deleteList) {
            dels = new long[deleteList.size()][2];
            deleteList.toArray(dels);
            deleteList.clear();
        }
        Arrays.sort(dels, tabComp);
        String tab = null;
        String con = null;
        ArrayList<String[]> data = new ArrayList<String[]>();
        for (int i = 0; i < dels.length; i++) {
            String tableName = getTableName(dels[i][0]);
            // On a table change, the rows gathered so far belong to the previous table and
            // connection, so they run before tab and con switch.
            if (!tableName.equals(tab)) {
                if (tab != null) {
                    exec(con, new StringBuilder("delete from ").append(tab).append(" where traceid=? and tracetime=?")
                            .toString(), data);
                }
                tab = tableName;
                con = getConnectionName(dels[i][0]);
            }
            // Each delete row is the traceid and tracetime as strings.
            data.add(new String[] { new StringBuilder(String.valueOf(dels[i][0])).toString(),
                                   new StringBuilder(String.valueOf(dels[i][1])).toString() });
        }
        if (tab != null) {
            exec(con, new StringBuilder("delete from ").append(tab).append(" where traceid=? and tracetime=?")
                    .toString(), data);
        }

        Track[] tracks;
        synchronized (insertList) {
            tracks = new Track[insertList.size()];
            insertList.toArray(tracks);
            insertList.clear();
        }
        // Inserts are grouped by table the same way as the deletes above.
        Arrays.sort(tracks, trackTabComp);
        tab = null;
        con = null;
        data.clear();
        for (int i = 0; i < tracks.length; i++) {
            String tableName = getTableName(tracks[i].id);
            if (!tableName.equals(tab)) {
                if (tab != null)
                    exec(con,
                         new StringBuilder("insert into ").append(tab)
                                 .append(" (traceid,tracetime,url,title,type) values (?,?,?,?,?)").toString(),
                         data);
                tab = tableName;
                con = getConnectionName(tracks[i].id);
            }
            // Insert rows follow the column order traceid, tracetime, url, title, type; the
            // tracetime comes from the Track's trackid.
            data.add(new String[] { new StringBuilder(String.valueOf(tracks[i].id)).toString(),
                                   new StringBuilder(String.valueOf(tracks[i].trackid)).toString(), tracks[i].url,
                                   tracks[i].title, new StringBuilder(String.valueOf(tracks[i].type)).toString() });
        }
        if (tab != null) {
            exec(con, new StringBuilder("insert into ").append(tab)
                    .append(" (traceid,tracetime,url,title,type) values (?,?,?,?,?)").toString(), data);
        }
        // Logs the counts as deletes/inserts.
        log.info(new StringBuilder("会话回收完成，批量更新条目(").append(dels.length).append("/").append(tracks.length).append(")条")
                .toString());
    }

    /*
     * 整理过期的会话缓存，并将变更批量写回数据库。
     */
    @Override
    public void runTask() {
        LinkedList<CachedPack> list = new LinkedList<CachedPack>();
        long timeout = System.currentTimeMillis() - sessionLife;
        log.info(new StringBuilder("开始整理会话信息 : 在线人数 ").append(buffer.size()).toString());

        CachedPack[] cps;
        synchronized (buffer) {
            cps = new CachedPack[buffer.size()];
            buffer.values().toArray(cps);
        }

        // Packs come in least-recently-used order, so the loop stops at the first one accessed
        // within sessionLife, or once the buffer is below minCachedSize. With sessionLife 900000,
        // a pack last used 1000000 ms ago is evicted, and one used 100 ms ago ends the loop. The
        // check repeats under the lock because getPack may have touched the pack since the
        // snapshot.
        for (int i = 0; i < cps.length; i++) {
            CachedPack cp = cps[i];
            if (cp.update() > timeout || buffer.size() < minCachedSize) {
                break;
            }
            synchronized (buffer) {
                if (cp.update() > timeout) {
                    break;
                }
                buffer.remove(cp.id);
            }
            // destroy runs outside the buffer lock and queues unsaved tracks for the process call
            // below.
            cp.destroy();
        }
        process();
    }

    /**
     * Returns the pack for an id, creating it if needed; access() under the buffer lock marks it
     * fresh for runTask's timeout check.
     */
    CachedPack getPack(long id) {
        CachedPack cp;
        synchronized (buffer) {
            cp = buffer.get(id);
            if (cp == null) {
                buffer.put(id, cp = new CachedPack(id));
            }
            cp.access();
        }
        return cp;
    }

    /**
     * With load true, stored rows are read first so that the per-user limit counts them.
     */
    public void addTracker(long id, String url, String title, int type, boolean load) {
        CachedPack cp = getPack(id);
        if (load) {
            cp.load();
        }
        cp.addTracker(url, title, type);
    }

    /**
     * Loads at most once per pack, then returns a copy of the records, oldest first.
     */
    public Track[] loadTrack(long id) {
        CachedPack cp = getPack(id);
        cp.load();
        // returns result.
        return cp.getTracks();
    }

    private String getConnectionName(long id) {
        // Spreads tables round-robin over clusterSource.
        return clusterSource[getTableID(id) % clusterSource.length];
    }

    private String getTableName(long id) {
        return new StringBuilder("USERTRACE").append(getTableID(id)).toString();
    }

    private int getTableID(long id) {
        // Only the low 32 bits of id are used; abs keeps the result in 0..clusterTable-1 even for
        // negative ids, e.g. id -7 with 200 tables gives 7.
        return Math.abs(((int) id) % clusterTable);
    }

    /**
     * Tracks for one id, oldest first, kept at perCount or fewer by addTracker; every method locks
     * on the pack.
     */
    private class CachedPack {
        private final long id;
        /**
         * Last access time in milliseconds, which runTask compares against sessionLife.
         */
        private long update = System.currentTimeMillis();
        /**
         * Set after the first load attempt even if the query failed, so load queries at most once
         * per pack.
         */
        private boolean loaded = false;
        private LinkedList<Track> records = new LinkedList<Track>();

        CachedPack(long id) {
            this.id = id;
        }

        synchronized long update() {
            return update;
        }

        synchronized void access() {
            this.update = System.currentTimeMillis();
        }

        synchronized void load() {
            if (!loaded) {
                String[][] data = new String[0][0];
                ConnectionManager cm = ConnectionManager.currentManager();
                EasyConnection econ;
                try {
                    econ = cm.getConnection(getConnectionName(id));
                    data = econ.query(new StringBuilder(
                                                        "SELECT TRACETIME ,URL ,TITLE ,TYPE FROM ").append(
                                                                                                            getTableName(id))
                            .append(" WHERE TRACEID=? ORDER BY TRACETIME DESC").toString(),
                                      new String[] { new StringBuilder(String.valueOf(id)).toString() });
                } catch (SQLException e) {
                    log.log(Level.WARNING, "载入Tracker 信息时出现错误", e);
                } finally {
                    cm.close();
                }
                // 清理多余条目。
                for (int i = 0; i < data.length; i++) {
                    // 多余条目加入删除列表，等待下次回收时删除。
                    if (i >= perCount - 1) {
                        // Rows arrive newest first; those from index perCount-1 onward are queued
                        // for deletion, leaving room for one new track.
                        synchronized (deleteList) {
                            // data[i][0] is TRACETIME, the second half of the delete key.
                            deleteList.add(new long[] { id, Long.parseLong(data[i][0]) });
                        }
                    } else {
                        // addFirst over newest-first rows leaves records oldest first. With
                        // perCount 15 and 20 rows, rows 0-13 are kept and rows 14-19 are queued.
                        records.addFirst(new Track(id, data[i][1], data[i][2], Integer.parseInt(data[i][3]), Long
                                .parseLong(data[i][0]), true));
                    }
                }
                loaded = true;
            }
        }

        /**
         * Appends an unsaved track stamped with CacheTimer.getTimerId(0), then trims from the
         * oldest end down to perCount. Trimmed tracks that are already stored are queued for
         * deletion; unsaved ones are simply dropped.
         */
        private synchronized void addTracker(String url, String title, int type) {
            access();
            // 添加会话临时数据
            records.add(new Track(id, url, title, type, CacheTimer.getTimerId(0), false));
            while (records.size() > perCount) {
                Track t = records.removeFirst();
                if (t.stored) {
                    synchronized (deleteList) {
                        deleteList.add(new long[] { id, t.trackid });
                    }
                }
            }
        }

        synchronized Track[] getTracks() {
            access();
            // Returns a new array, so callers can't change records through it; the access time is
            // refreshed as well.
            Track[] tracks = new Track[records.size()];
            records.toArray(tracks);
            return tracks;
        }

        /**
         * Empties the pack; only tracks not yet stored go to insertList, since stored ones already
         * have rows.
         */
        private synchronized void destroy() {
            while (records.size() > 0) {
                Track t = records.removeFirst();
                if (!t.stored) {
                    synchronized (insertList) {
                        insertList.add(t);
                    }
                }
            }
        }
    }

    /**
     * One visit record; id is the traceid, and trackid is the tracetime that pairs with it as the
     * delete key.
     */
    public static class Track {
        public final long id;
        public final String url;
        public final String title;
        public final int type;
        public final long trackid;
        // whether this track is already stored in the database
        public final boolean stored;

        private Track(long id, String url, String title, int type, long trackid, boolean stored) {
            this.id = id;
            this.url = url;
            this.title = title;
            this.type = type;
            this.trackid = trackid;
            this.stored = stored;
        }
    }

}

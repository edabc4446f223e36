/*
 * Holds the workbench object tree in a cache from the system cache provider, keyed by object id,
 * with a synthetic root under id "0". createInstance must run once, after connectionName is set:
 * it reads every object_base row, builds nodes through ObjectFactory and links each node to its
 * parent. The static lookups all go through the single instance it creates. getObject and
 * loadObject load missing objects one at a time, and a sync hook on the cache applies removals,
 * renames and additions to the tree as well as to the map.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.cache.CacheSync;
import com.evdedex.core.KingleSystem;
import com.evdedex.sql.ConnectionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

public class ObjectManager {
    private static ObjectManager instance = null;
    private static ObjectFactory factory = null;
    public final static String objectCache = "ObjectCache";

    /**
     * Cache miss loads the object from a "plat" connection of its own under a lock on the
     * instance, so closing it leaves the caller's connection of this thread open; a SQL failure
     * or an object whose parent is not cached returns null.
     */
    public static ObjectNode getObject(String objectId) {
        // The unlocked read serves cache hits; only misses take the lock.
        ObjectNode objNode = instance.pool.getElement(objectId);
        if (objNode == null) {
            synchronized (instance) {
                Connection con = null;
                try {
                    con = new Connection(ConnectionManager.currentManager().getConnection("plat", true));
                    loadObject(con, objectId);
                    // Reads the cache again after the load, because loadObject returns nothing and
                    // may add nothing.
                    objNode = instance.pool.getElement(objectId);
                } catch (SQLException e) {

                } finally {
                    if (con != null) {
                        try {
                            con.close();
                        } catch (Throwable e) {
                        }
                    }
                }
            }
        }

        return objNode;
    }

    public static ObjectFactory getFactory() {
        return factory;
    }

    /**
     * Scans every cached node, so the cost grows with the tree. The root has type -1 and matches
     * only that code, and no match gives an empty array.
     */
    public static ObjectNode[] getObjectsByType(int objectType) {
        ArrayList<ObjectNode> nodes = new ArrayList<ObjectNode>();
        ObjectNode node = null;
        for (Iterator<?> iter = instance.pool.values().iterator(); iter.hasNext();) {
            node = (ObjectNode) iter.next();
            if (node.getType() == objectType)
                nodes.add(node);
        }

        return nodes.toArray(new ObjectNode[nodes.size()]);
    }

    public static Connection getConnection(String conName)
            throws SQLException {
        return new Connection(KingleSystem.getConnection(conName));
    }

    /**
     * Replaces any cached entry for the id with a fresh row from object_base. The columns are id,
     * parent id, type, name, last modifier and formatted modify time, and the code below reads
     * them by index.
     */
    public static void loadObject(Connection con, String objectId)
            throws SQLException {
        if (instance.pool.containsKey(objectId)) {
            instance.pool.removeElement(objectId);
        }
        String[] objs = con.getRow("select object_id, parent_id, object_type," +
                " object_name,last_modify_name," +
                "$date_str(last_modify_time,111) from $[plat]." +
                "object_base where object_id=?", new String[]{objectId});

        try {
            // The node is built only if its parent is already cached. The catch swallows a missing
            // parent, an unparsable type, a missing row or a factory error, and the id then stays
            // uncached.
            ObjectNode parent = instance.pool.getElement(objs[1]);
            if (parent != null) {
                int intType = Integer.parseInt(objs[2]);
                ObjectNode node = factory.createObjectNode(objectId, objs[3], intType);
                node.setLastModifyName(objs[4]);
                node.setLastModifyTime(objs[5]);
                // The node is attached to its parent before it is cached, so the tree and the map
                // hold the same node object.
                parent.appendChild(node);
                instance.pool.addElement(objectId, node);
            }
        } catch (Exception e) {

        }
    }

    public static ObjectNode getRoot() {
        return instance.root;
    }

    /**
     * Builds the tree once; later calls return at once until destroy clears the instance. A failed
     * load clears it too, so the next call loads again.
     */
    public static void createInstance() {
        if (instance != null)
            return;
        instance = new ObjectManager();
        Connection con = null;
        try {
            // connectionName is null unless it has been set beforehand, as ObjectLoadService does.
            con = getConnection(connectionName);
            factory = new ObjectFactory(con);
            String[][] objs = con.get("select object_id, parent_id, object_type," +
                    " object_name,last_modify_name," +
                    "$date_str(last_modify_time,111) from $[plat]." +
                    "object_base");
            // The root is a synthetic node with id "0" and type -1, so rows whose parent_id is "0"
            // hang off it.
            String objectId = "0";
            int intType = 0;
            instance.root = factory.createObjectNode(objectId, "root", -1);
            instance.pool.addElement(objectId, instance.root);
            // The first pass only creates nodes, so the second pass finds a parent even when its
            // row comes after the child's row. A row that the type parse or the factory rejects is
            // marked with id "-999" and skipped in the second pass.
            for (int i = 0; i < objs.length; i++) {//遍历所有的对象，将类型不能识别的一律放弃
                try {
                    objectId = objs[i][0];
                    intType = Integer.parseInt(objs[i][2]);
                    ObjectNode node = factory.createObjectNode(objectId, objs[i][3], intType);
                    node.setLastModifyName(objs[i][4]);
                    node.setLastModifyTime(objs[i][5]);
                    instance.pool.addElement(objectId, node);
                } catch (Exception e) {
                    objs[i][0] = "-999";
                }
            }
            for (int i = 0; i < objs.length; i++) {
                if (!objs[i][0].equals("-999")) {
                    objectId = objs[i][0];
                    ObjectNode parent = instance.pool.getElement(objs[i][1]);
                    if (parent == null) {
                        //找不到父对象时丢弃该对象
                        instance.pool.removeElement(objectId);
                    } else {
                        parent.appendChild(instance.pool.getElement(objectId));
                    }
                }
            }

            // Puts the root back under "0" in case a row with that id replaced it during the first
            // pass.
            instance.pool.addElement("0", instance.root);
            objs = null;
        } catch (SQLException e) {
            instance = null;
            // SQL errors are rethrown unchecked after the instance is cleared.
            throw new RuntimeException(e);
        } catch (RuntimeException e) {
            instance = null;
            throw e;
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (Throwable e) {
                }
            }
        }

        // Registered only after a successful build. The hook receives an action name with args[0]
        // as the cache, ignores any other action name and returns null.
        instance.pool.setAttribute("sync", new CacheSync() {
            public Object sync(String actionName, Object[] args) {
                // remove detaches the node from its parent before dropping it from the map, so the
                // tree does not keep a node that the cache no longer holds.
                if (actionName.equals("remove")) {
                    Cache<String, ObjectNode> cache = (Cache) args[0];
                    ObjectNode removed = cache.getElement((String) args[1]);
                    removed.getParent().removeChild(removed);
                    cache.removeElement(removed.getId());
                } else if (actionName.equals("sync")) {
                    Cache<String, ObjectNode> cache = (Cache) args[0];
                    ObjectNode source = (ObjectNode) args[1];
                    ObjectNode target = cache.getElement(source.getId());
                    target.setLastModifyName(source.lastModifyName);
                    target.setLastModifyTime(source.lastModifyTime);
                    target.name = source.name;
                } else if (actionName.equals("addElement")) {
                    Cache<String, ObjectNode> cache = (Cache) args[0];
                    ObjectNode child = (ObjectNode) args[2];
                    ObjectNode parent = cache.getElement(child.getParentId());
                    if (parent != null) {
                        cache.addElement(child.getId(), child);
                        parent.appendChild(child);
                    }
                }
                return null;
            }
        });

        // Reached only when neither catch above has rethrown, that is, after a full build.
        factory.clearInitMap();
    }

    /**
     * Drops the instance so the next createInstance builds the tree afresh. The static lookups
     * need createInstance to run again before use.
     */
    public static void destroy() {
        instance = null;
    }

    public static ObjectManager getInstance() {
        return instance;
    }

    /**
     * Only createInstance constructs it, creating the cache under the objectCache name.
     */
    private ObjectManager() {
        CacheProvider cacheProvider = KingleSystem.getCacheProvider();
        pool = cacheProvider.createCache(objectCache);
    }

    /**
     * Names the connection for the full load in createInstance, while getObject opens the "plat"
     * connection instead.
     */
    public static String connectionName = null;
    protected Cache<String, ObjectNode> pool = null;
    public ObjectNode root;

    /**
     * Hands the changed node to the cache as its "syncEvent" attribute. It needs createInstance to
     * have run first.
     */
    public static void notifyCache(ObjectNode objectNode) {
        instance.pool.setAttribute("syncEvent", objectNode);
    }
}

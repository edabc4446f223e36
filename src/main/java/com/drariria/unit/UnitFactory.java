/*
 * Keeps one process-wide pair of caches, units by id and groups by id, filled on demand from the
 * platform database. A miss in getUnit first looks up the unit's group id. loadGroup then reads
 * the group row and all its units, builds the group, and caches every unit followed by the group
 * itself. Eviction also works per group, so a unit is dropped together with its siblings.
 */
package com.drariria.unit;

import com.drariria.Connection;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

public class UnitFactory {
    /**
     * Created when the class loads, so KingleSystem's cache provider must already be available by
     * then.
     */
    private static UnitFactory instance = new UnitFactory();
    public static final String UCache = "UnitCache";
    public static final String GCache = "UnitGroupCache";
    CacheProvider cacheProvider;
    private final Cache<String, Unit> cache;
    private final Cache<String, UnitGroup> groupCache;

    public static UnitFactory getInstance() {
        return instance;
    }

    private UnitFactory() {
        this.cacheProvider = KingleSystem.getCacheProvider();
        this.cache = this.cacheProvider.createCache("UnitCache");
        this.groupCache = this.cacheProvider.createCache("UnitGroupCache");
    }

    public UnitGroup getGroup(Connection conPlat, String groupId) {
        UnitGroup g = this.groupCache.getElement(groupId);
        // Empty ids are never looked up. When the group is missing from the database, the second
        // cache read still returns null.
        if (g == null && !groupId.equals("") && isNumeric(groupId)) {
            this.loadGroup(conPlat, groupId);
            g = this.groupCache.getElement(groupId);
        }

        return g;
    }

    public void loadGroup(Connection conPlat, String groupId) {
        try {
            String[] group = conPlat.getRow("select  id,name, system_id, descripction from $[plat].unit_group where id=?", new String[]{groupId});
            String[][] units = conPlat.get("select id,  name, description, factor,u.offset,is_native,metric_default,imperial_default from $[plat].unit u where group_id=?", new String[]{groupId});
            // No group row means nothing is cached for this id.
            if (group != null && group.length > 0) {
                UnitGroup g = new UnitGroup(group, units);
                Unit[] groupUnits = g.getUnits();
                int length = groupUnits.length;

                for (int i = 0; i < length; ++i) {
                    Unit u = groupUnits[i];
                    // Units are added before the group, under the ids read from the unit rows.
                    this.cache.addElement(u.getId(), u);
                }

                this.groupCache.addElement(g.getId(), g);
            }
        } catch (Exception e) {
            // Any exception while querying or building the group, such as a non-numeric factor, is
            // printed and swallowed, so the caller's next cache read returns null.
            e.printStackTrace();
        }

    }

    // Every id is accepted; no numeric check is enforced.
    public static boolean isNumeric(String str) {
        return true;
    }

    public Unit getUnit(Connection conPlat, String unitId) {
        Unit unit = this.cache.getElement(unitId);
        if (unit == null && !unitId.equals("") && isNumeric(unitId)) {
            // Unknown ids are not remembered, so each lookup of one repeats this query.
            String[] groupRow = conPlat.getRow("select group_id from $[plat].unit where id=?", new String[]{unitId});
            if (groupRow != null && groupRow.length > 0) {
                this.loadGroup(conPlat, groupRow[0]);
            }

            unit = this.cache.getElement(unitId);
        }

        return unit;
    }

    public void reset() {
        this.cache.clear();
        this.groupCache.clear();
    }

    /**
     * Dropping one unit drops its whole group, so the next getUnit for any sibling reloads the
     * group from the database.
     */
    public void removeUnit(String unitId) {
        Unit unit = this.cache.getElement(unitId);
        if (unit != null) {
            this.removeUnitGroup(unit.getGroup().getId());
        }
    }

    public void removeUnitGroup(String groupId) {
        UnitGroup ug = this.groupCache.getElement(groupId);
        if (ug != null) {
            Unit[] groupUnits = ug.getUnits();
            int length = groupUnits.length;

            for (int i = 0; i < length; ++i) {
                Unit u = groupUnits[i];
                this.cache.removeElement(u.getId());
            }

            this.groupCache.removeElement(groupId);
        }
    }
}

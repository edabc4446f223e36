/*
 * Keeps process-wide caches of table metadata (tables, a name index, columns, constraints and
 * attributes), filled from the meta_table, meta_column, meta_appendix and meta_constraint tables
 * of the plat connection. initialize must run before any other method, because it creates all five
 * caches; it loads every table that has columns, attaches attributes and constraints, and installs
 * a sync handler on the table cache. Lookups build string keys from object ids, column ids and
 * names joined by idDelimiter, and the load and remove paths build the same key shapes. Single
 * tables can also be loaded lazily, removed, or reloaded, and reloadMetaTable also publishes a
 * sync event through notifyCache.
 */
package com.drariria.database;

import com.drariria.Connection;
import com.drariria.database.util.BaseException;
import com.drariria.workbench.ObjectManager;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.cache.CacheSync;
import com.evdedex.core.KingleSystem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MetaFactory {
	/**
	 * Cache names handed to the cache provider in initialize, one for each of the five caches
	 * below.
	 */
	public final static String	attrCache		= "AttributeCache";
	public final static String	colDBCache		= "ColumnCache";
	public final static String	constrCache		= "ConstraintCache";
	public final static String	tabCache		= "TableCache";
	public final static String	tabNameCache	= "TableNameIndex";

	/**
	 * Every key is built with the value this field has at the time of the call, so changing it
	 * after loading makes lookups miss entries stored under the old value.
	 */
	public volatile static String								idDelimiter			= "_";
	/**
	 * Keyed by objectId + delimiter + columnId + delimiter + field name, e.g. "T1_3_sequence" with
	 * the default delimiter.
	 */
	private volatile static Cache<String, Attribute>	attributeCache	= null;

	/**
	 * Keyed by objectId + delimiter + column id, e.g. "T1_3".
	 */
	private volatile static Cache<String, MetaColumn>		columnCache		= null;
	/**
	 * Keyed by objectId + delimiter + constraint name + delimiter + column id, so a constraint
	 * spanning several columns has one entry per column.
	 */
	private volatile static Cache<String, Constraint>			constraintCache	= null;

	/**
	 * Keyed by object id; a null reference here means initialize has not run yet or destroy has
	 * been called.
	 */
	private volatile static Cache<String, MetaTable>		tableCache		= null;
	/**
	 * Keyed by the table's getName() in upper case, so name lookups ignore case.
	 */
	private volatile static Cache<String, MetaTable>		tableNameIndex	= null;

	/**
	 * Builds the same key as the attribute loaders, e.g. table "T1", column 3 and name "sequence"
	 * give "T1_3_sequence".
	 */
	public static Attribute getAttribute(String tableObjectId, int columnId, String name) {
		return attributeCache.getElement(new StringBuilder(50).append(tableObjectId).append(idDelimiter).append(columnId)
				.append(idDelimiter).append(name).toString());
	}

	/**
	 * A true argument writes "false" to the "enable" attribute of all five caches, and a false
	 * argument writes "true".
	 */
	public static void setCacheSyncDisable(boolean disable) {
		String value = disable ? "false" : "true";
		attributeCache.setAttribute("enable", value);
		columnCache.setAttribute("enable", value);
		constraintCache.setAttribute("enable", value);
		tableCache.setAttribute("enable", value);
		tableNameIndex.setAttribute("enable", value);
	}

	/**
	 * Scans every cached constraint, so the cost grows with the total number of constraints. Rows
	 * loaded without a usable link carry the link table "-999" and match only that id.
	 */
	public static Constraint[] getConstraintsLinkToTargetTable(String tableObjectId) {

		ArrayList<Constraint> list = new ArrayList<Constraint>();
		Iterator<Constraint> iter = constraintCache.values().iterator();
		Constraint c = null;
		while (iter.hasNext()) {
			c = iter.next();
			if (c.getLinkTable().equals(tableObjectId)) {
				list.add(c);
			}
		}
		return list.toArray(new Constraint[list.size()]);
	}

	/**
	 * Returns tables whose ForeignKey or Reference constraints into this table cover every
	 * primary-key column. It returns an empty array, never null, when the table is not cached, has
	 * no primary keys, or nothing qualifies.
	 */
	public static MetaTable[] getSubTables(String tableObjectId) {
		MetaTable[] subs = new MetaTable[0];
		MetaTable mt = getObject(tableObjectId);
		if (mt == null) {
			return subs;
		}
		MetaColumn[] mpks = mt.getPrimaryKeys();
		if (mpks.length == 0) {
			return subs;
		}
		Constraint[] cs = getConstraintsLinkToTargetTable(tableObjectId);
		if (cs.length == 0) {
			return subs;
		}
		// Each key id is wrapped in commas, so ",1," cannot match inside ",11," in the search
		// below.
		String[] pks = new String[mpks.length];
		for (int i = 0; i < mpks.length; i++) {
			pks[i] = new StringBuilder(",").append(mpks[i].getId()).append(",").toString();
		}
		HashMap<String, StringBuilder> tabMap = new HashMap<String, StringBuilder>();
		StringBuilder sb = null;
		for (Constraint c : cs) {
			if (c.getConstraintType() != ConstraintType.ForeignKey && c.getConstraintType() != ConstraintType.Reference) {
				continue;
			}
			// Groups link columns by the referencing table's object id; all of its qualifying
			// constraints add to one comma-led string.
			sb = tabMap.get(c.getObjectId());
			if (sb == null) {
				sb = new StringBuilder();
				tabMap.put(c.getObjectId(), sb);
			}
			sb.append(",").append(c.getLinkColumn());
		}

		if (tabMap.size() == 0) {
			return subs;
		}
		ArrayList<MetaTable> al = new ArrayList<MetaTable>(tabMap.size());
		int i1 = 0;
		String col = null;
		int len = 0;
		int total = 0;

		// A match needs at least as many link columns as key columns, and n columns give n+1
		// commas once the trailing comma is added.
		int plen = pks.length + 1;
		boolean isSub = true;
		for (Map.Entry<String, StringBuilder> e : tabMap.entrySet()) {
			// Example: key columns 1 and 2, and table T2 links columns 1 and 2, giving ",1,2,".
			// That has 3 commas, equal to plen, and both ",1," and ",2," are found, so T2 is
			// added. If T2 linked only column 1, ",1," has 2 commas and T2 is skipped.
			col = e.getValue().append(",").toString();
			len = col.length();
			total = 0;
			for (i1 = 0; i1 < len; i1++) {
				if (col.charAt(i1) == ',') {
					total++;
				}
			}
			if (total >= plen) {
				isSub = true;
				for (int j = 0; j < pks.length; j++) {
					if (col.indexOf(pks[j]) == -1) {
						isSub = false;
						break;
					}
				}
				if (isSub) {
					al.add(getObject(e.getKey()));
				}
			}
		}
		if (al.size() > 0) {
			subs = al.toArray(new MetaTable[al.size()]);
		}
		return subs;

	}

	/**
	 * Follows foreign keys from the given column, recursing through each linked table until it
	 * reaches a column without a foreign key, and returns that column. It returns null only when
	 * the starting table is not cached.
	 */
	public static MetaColumn getFinalParentTable(String tableObjectId, int colId) {
		MetaTable mt = getObject(tableObjectId);
		if (mt == null) {
			return null;
		}
		MetaColumn fColumn = mt.getColumn(colId);
		if (fColumn.hasForeignKey()) {
			// Every ForeignKey constraint on colId is followed, so when several match, the last
			// one in the list decides the result.
			for (Constraint c : mt.getConstraints()) {
				if (c.getConstraintType() == ConstraintType.ForeignKey && c.getColumnId() == colId) {
					String linkTab = c.getLinkTable();
					int linkColumn = c.getLinkColumn();
					MetaTable mt1 = getObject(linkTab);
					fColumn = mt1.getColumn(linkColumn);
					if (fColumn.hasForeignKey()) {
						fColumn = getFinalParentTable(linkTab, linkColumn);
					}
				}
			}
			return fColumn;

		}
		return fColumn;
	}

	/**
	 * Uses the same key shape as the constraint loaders: table, constraint name and column id,
	 * each joined by the delimiter.
	 */
	public static Constraint getConstraint(String tableObjectId, String constraintName, int columnId) {
		return constraintCache.getElement(new StringBuilder(20).append(tableObjectId).append(idDelimiter).append(constraintName)
				.append(idDelimiter).append(columnId).toString());

	}

	/**
	 * The two adjacent delimiters leave the column part empty, so this finds attributes that were
	 * loaded with an empty column id, e.g. "T1__sequence".
	 */
	public static Attribute getAttribute(String tableObjectId, String name) {
		return attributeCache.getElement(new StringBuilder(20).append(tableObjectId).append(idDelimiter).append(idDelimiter)
				.append(name).toString());
	}

	/**
	 * Expects the caller to have already joined the table id and column id with the delimiter.
	 */
	public static MetaColumn getColumn(String columnComboId) {
		return columnCache.getElement(columnComboId);
	}

	public static MetaColumn getColumn(String tableObjectId, int columnId) {
		return columnCache.getElement(new StringBuilder(20).append(tableObjectId).append(idDelimiter).append(columnId).toString());
	}

	public static MetaColumn getColumn(String tableObjectId, String columnId) {
		return columnCache.getElement(new StringBuilder(20).append(tableObjectId).append(idDelimiter).append(columnId).toString());
	}

	/**
	 * Expects the meta_column row layout: 0 id, 1 lname, 2 pname, 3 data_type, 4 length, 5
	 * not_null, 6 default_value, 7 special_set, 8 unit, 9 decimal_digits, 10 column_index.
	 */
	protected static MetaColumn getColumn(MetaTable mt, String[] colFields) throws BaseException {
		int id = 0, len = 0, decimal = 0, index = 0;
		DataType type = DataType.parseDataType(colFields[3]);
		try {
			// Only a non-numeric id aborts the column: it becomes a BaseException (message: the id
			// of the added column is not a number). The other numeric fields fall back to
			// defaults.
			id = Integer.parseInt(colFields[0]);
		} catch (Exception e) {

			throw new BaseException("增加的列的id不是数字");
		}
		try {
			// An empty decimal field leaves 0. A non-numeric one falls back to 2 for FLOAT and to
			// 0 for every other type.
			if (!colFields[9].equals("")) {
				decimal = Integer.parseInt(colFields[9]);
			}

		} catch (Exception e) {
			if (type == DataType.FLOAT) {
				decimal = 2;
			} else {
				decimal = 0;
			}
		}

		try {
			// A non-numeric length takes a per-type default, e.g. 200 for VARCHAR and 16 for DATE.
			// Types not named in the switch keep 0.
			len = Integer.parseInt(colFields[4]);
		} catch (Exception e) {
			switch (type) {
			case VARCHAR:
				len = 200;
				break;
			case INT:
				len = 8;
				break;
			case FLOAT:
				len = 8;
				break;
			case DATE:
				len = 16;
				break;
			case CLOB:
				len = 16;
				break;
			case BLOB:
				len = 16;
				break;
			case GEOMETRY:
				len = 16;
				break;
			case UNSUPPORT:
				len = 1;
			}
		}
		// An empty column_index leaves 0, while a non-numeric one takes one past the table's
		// current column count.
		if (!colFields[10].equals("")) {
			try {
				index = Integer.parseInt(colFields[10]);
			} catch (Exception exx) {
				index = mt.getColumnCount() + 1;
			}
		}

		// not_null is true only for the exact text "true"; any other value, including "TRUE",
		// gives false.
		return new MetaColumn(mt, mt.getId(), id, colFields[1], colFields[2], type, len,

		(colFields[5].equals("true")), colFields[6], SpecialSet.parseSpecialSet(colFields[7], type), colFields[8], decimal, index);
	}

	/**
	 * Expects the constraint query's row layout: 0 object_id, 1 constraint_name, 2 column_id, 3
	 * constraint_type, 4 link_table, 5 delete_flag, 6 link_column.
	 */
	protected static Constraint getConstraint(MetaTable mt, String[] consFields) throws BaseException {
		String linkTable = "-999";
		int linkColumn = -999;
		int columnId = -999;
		try {
			columnId = Integer.parseInt(consFields[2]);
		} catch (Exception e1) {
			throw new BaseException("表" + mt.getLname() + "列" + columnId + "的id不是数字,载入错误");
		}
		ConstraintType type = ConstraintType.parseConstraintType((consFields[3]));

		try {
			// A non-numeric link_column resets both link table and link column to -999, so a
			// constraint row without a link carries these sentinels.
			linkTable = consFields[4];
			linkColumn = Integer.parseInt(consFields[6]);
		} catch (Exception e) {
			linkTable = "-999";
			linkColumn = -999;
		}

		// delete_flag is parsed without a guard, so a non-numeric value throws
		// NumberFormatException out of this method; both loaders catch it and drop the row.
		return new Constraint(mt.getId(), consFields[1], type, linkTable, Integer.parseInt(consFields[5]), columnId, linkColumn);
	}

	/**
	 * Returns the cached table, loading it from the platform database when it is not cached yet.
	 */
	public static MetaTable getMetaTable(Connection conPlat, String object_id) {
		MetaTable mt = tableCache.getElement(object_id);
		if (mt == null) {
			// The table is loaded and re-read only on a cache miss. If the load finds no table row
			// or no column rows, nothing is cached and null is returned.
			loadMetaTable(conPlat, object_id);
			mt = tableCache.getElement(object_id);
		}
		return mt;
	}

	/**
	 * Filters a full scan of the table cache by exact, case-sensitive dblink.
	 */
	public static MetaTable[] getMetaTables(String dbLink) {

		ArrayList<MetaTable> list = new ArrayList<MetaTable>();
		for (MetaTable mt : getMetaTables()) {
			if (mt.getDblink().equals(dbLink)) {
				list.add(mt);
			}
		}
		return list.toArray(new MetaTable[list.size()]);
	}

	public static Attribute[] getColumnAttributes(String tabId, String colId) {
		ArrayList<Attribute> list = new ArrayList<Attribute>();
		for (Attribute at : getAttributes()) {
			// The trailing delimiter keeps column 1 from matching column 12: the prefix "T1_1_"
			// does not start "T1_12_x".
			if (at.getCombinedId().startsWith(new StringBuilder(50).append(tabId).append(idDelimiter).append(colId).append(idDelimiter).toString())) {
				list.add(at);
			}
		}
		return list.toArray(new Attribute[list.size()]);
	}

	public static long getMetaTableCount() {
		return tableCache.getSize();
	}

	public static Iterable<MetaTable> getMetaTables() {
		return tableCache.values();
	}

	public static Iterable<Attribute> getAttributes() {
		return attributeCache.values();
	}

	public static Iterable<Constraint> getConstraints() {
		return constraintCache.values();
	}

	/**
	 * Looks up the uppercased full name, e.g. dbLink "plat" and name "user_info" give
	 * "$[PLAT].USER_INFO".
	 */
	public static MetaTable getObject(String dbLink, String physicalName) {
		return tableNameIndex.getElement(getFullName(dbLink, physicalName).toUpperCase());
	}

	public static MetaTable getObjectWithFullName(String tableFullName) {
		return tableNameIndex.getElement(tableFullName.toUpperCase());
	}

	public static MetaTable getMetaTable(String objectId) {
		return tableCache.getElement(objectId);
	}

	public static MetaTable getObject(String object_id) {
		return tableCache.getElement(object_id);
	}

	public static MetaTableDesigner getObjectDesigner(String object_id) {
		// Returns a new designer wrapping the cached table on every call, or null when the id is
		// not cached.
		if (tableCache.containsKey(object_id)) {
			return new MetaTableDesigner(tableCache.getElement(object_id));
		}
		return null;
	}

	/**
	 * Builds "$[dbLink].pName" with the case of the inputs kept; callers upper-case it for index
	 * lookups.
	 */
	protected static String getFullName(String dbLink, String pName) {
		return new StringBuilder(30).append("$[").append(dbLink).append("].").append(pName).toString();
	}

	/**
	 * Drops the table and each of its attributes, columns and constraints, rebuilding the same
	 * keys the loaders used. A null table is a no-op.
	 */
	public static void removeFromCache(MetaTable mt) {
		if (mt == null) {
			return;
		}
		// Writes "true" to every cache's "enable" attribute before the removals and "false" after
		// them.
		setCacheSyncDisable(false);
		tableNameIndex.removeElement(mt.getName().toUpperCase());
		String objectId = mt.getId();
		for (Attribute at : mt.getAttributes()) {
			attributeCache.removeElement(at.getCombinedId());
		}
		for (MetaColumn mc : mt.getColumns()) {
			columnCache.removeElement(new StringBuilder(20).append(objectId).append(idDelimiter).append(mc.getId()).toString());
		}
		for (Constraint co : mt.getConstraints()) {
			constraintCache.removeElement(new StringBuilder(20).append(objectId).append(idDelimiter).append(co.getConstraintName())
					.append(idDelimiter).append(co.getColumnId()).toString());
		}
		tableCache.removeElement(objectId);
		setCacheSyncDisable(true);
	}

	/**
	 * Removes the stale entries before loading, so any column or constraint that was deleted in
	 * the database does not survive. If the reload finds no rows, the table stays out of the
	 * cache. The sync event carries the instance that was passed in.
	 */
	public static void reloadMetaTable(Connection conPlat, MetaTable mt) {
		removeFromCache(mt);
		loadMetaTable(conPlat, mt.getId());
		setCacheSyncDisable(false);
		notifyCache(mt);
		setCacheSyncDisable(true);
	}

	/**
	 * Does the same reload as reloadMetaTable without calling notifyCache; the sync handler in
	 * initialize uses this variant.
	 */
	public static void reloadSelfMetaTable(Connection conPlat, MetaTable mt) {
		removeFromCache(mt);
		loadMetaTable(conPlat, mt.getId());
	}

	public static void loadMetaTable(Connection conPlat, String objectId) {
		// Table row layout: 0 lname, 1 pname, 2 type, 3 dblink, 4 auth, 5 object_id; index 2 is
		// not read here.
		String[] table = conPlat
				.getRow("select a.lname, a.pname, a.type, a.dblink, a.auth,a.object_id from $[plat].meta_table a where a.object_id=?",
						new String[] { objectId });
		if (table == null || table.length == 0) {
			return;
		}
		String[][] columns = conPlat.get(
				"select  b.id, b.lname, b.pname, b.data_type, b.length, b.not_null, b.default_value, b.special_set, b.unit, b.decimal_digits,b.column_index from $[plat].meta_column b where b.object_id=? order by b.column_index",
				new String[] { objectId });
		if (columns == null || columns.length == 0) {
			return;
		}
		// The dblink text is passed both parsed by the connection and raw, and auth is true only
		// for the exact text "true".
		MetaTable mt = new MetaTable(objectId, conPlat.parseObjectName(table[3]), table[0], table[1], 2, table[3],
				table[4].equals("true"), conPlat.getType());

		String[][] attributes = conPlat.get(
				"select object_id,column_id,field_name, data_type, value from $[plat].meta_appendix where object_id=?",
				new String[] { objectId });
		String[][] constraints = conPlat
				.get("select a.object_id, a.constraint_name,b.column_id, a.constraint_type, a.link_table,a.delete_flag,  b.link_column from $[plat].meta_constraint a ,$[plat].meta_constraint_detail b where a.object_id=? and a.constraint_name=b.constraint_name and a.object_id=b.object_id ",
						new String[] { objectId });
		loadMetaTable(mt, columns, attributes, constraints);

	}

	/**
	 * Shared by loadMetaTable(Connection, String). It links the columns, caches the table under
	 * its id and name, then attaches attributes and constraints. Rows that fail are skipped:
	 * column failures are printed, and attribute and constraint failures are ignored.
	 */
	protected static void loadMetaTable(MetaTable mt, String[][] columns, String[][] attributes, String[][] constraints) {
		if (mt == null || columns == null || columns.length == 0) {
			return;
		}
		String objectId = mt.getId();
		MetaColumn col = null;
		MetaColumn curCol = null;
		for (int colPoint = 0; colPoint < columns.length; colPoint++) {
			try {
				col = getColumn(mt, columns[colPoint]);
				// The first good column becomes the head of the table's chain, and each later one
				// is linked after the last good column, so a failed row leaves no gap.
				if (curCol == null) {
					mt.setColumns(col);
				} else {
					curCol.setNext(col);
				}
				columnCache.addElement(new StringBuilder(15).append(objectId).append(idDelimiter).append(columns[colPoint][0])
						.toString(), col);
				curCol = col;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mt.setColumnCount(columns.length);
		// The table is cached before its attributes and constraints are attached, so other readers
		// can see it while it is still incomplete.
		tableCache.addElement(objectId, mt);
		tableNameIndex.addElement(mt.getName().toUpperCase(), mt);
		if (attributes != null && attributes.length > 0) {
			AttributeCommon attribute = null;

			for (String[] att : attributes) {
				try {
					String id = new StringBuilder(20).append(att[0]).append(idDelimiter).append(att[1]).append(idDelimiter)
							.append(att[2]).toString();
					// The attribute class is chosen by field name: "sequence" and "option_id" get
					// their own types, and every other name gets the common type.
					if (att[2].equals("sequence")) {
						attribute = new AttributeSequence(id, att[1], att[3], att[2], att[4]);
					} else if (att[2].equals("option_id")) {
						attribute = new AttributeDict(id, att[1], att[3], att[2], att[4]);
					} else {
						attribute = new AttributeCommon(id, att[1], att[3], att[2], att[4]);
					}

					mt.addAttribute(attribute);
					attributeCache.addElement(id, attribute);
				} catch (Exception e1) {
				}
			}
		}
		if (constraints != null && constraints.length > 0) {

			Constraint constraint = null;
			for (String[] cons : constraints) {
				try {
					String id = new StringBuilder(20).append(cons[0]).append(idDelimiter).append(cons[1]).append(idDelimiter)
							.append(cons[2]).toString();
					constraint = getConstraint(mt, cons);
					// Every constraint type except Unique marks its column through
					// setPrimaryKeyOrForeignKey, found by the key objectId + delimiter + column
					// id.
					if (constraint.getConstraintType() != ConstraintType.Unique) {
						col = columnCache.getElement(cons[0] + idDelimiter + cons[2]);
						if (col != null) {
							col.setPrimaryKeyOrForeignKey(constraint.getConstraintType());
						}
					}
					mt.addConstraint(constraint);
					constraintCache.addElement(id, constraint);
				} catch (Exception e1) {
				}
			}

		}
	}

	public static void initialize() {
		// Runs once: a non-null table cache makes later calls return at once, until destroy clears
		// it.
		if (tableCache != null) {
			return;
		}
		CacheProvider cacheProvider = KingleSystem.getCacheProvider();
		tableCache = cacheProvider.createCache(tabCache);
		tableNameIndex = cacheProvider.createCache(tabNameCache);
		attributeCache = cacheProvider.createCache(attrCache);
		columnCache = cacheProvider.createCache(colDBCache);
		constraintCache = cacheProvider.createCache(constrCache);
		Connection conPlat = null;
		try {
			conPlat = ObjectManager.getConnection("plat");
			// Loads only tables that have at least one meta_column row, ordered by object_id like
			// the column query below.
			String[][] tables = conPlat
					.get("select a.lname, a.pname, a.type, a.dblink, a.auth,a.object_id from $[plat].meta_table a where  a.object_id in (select distinct b.object_id from $[plat].meta_column b) order by a.object_id");

			if (tables == null || tables.length == 0) {
				// With no tables or no columns the method prints a message and returns. The caches
				// then exist but stay empty, and no sync handler is installed.
				System.out.println("系统元数据表加载失败,系统表中未注册任何元数据表");
				return;
			}
			// The joined column rows carry the owning object_id at index 11, which the merge loop
			// below compares against each table.
			String[][] columns = conPlat
					.get("select  b.id, b.lname, b.pname, b.data_type, b.length, b.not_null, b.default_value, b.special_set, b.unit, b.decimal_digits,b.column_index,a.object_id from $[plat].meta_table a,$[plat].meta_column b where a.object_id=b.object_id order by a.object_id,b.column_index");
			if (columns == null || columns.length == 0) {
				System.out.println("系统元数据列加载失败,系统表中未注册任何列");
				return;
			}
			MetaTable mt = null;
			MetaColumn col = null;
			MetaColumn curCol = null;
			int colPoint = 0;
			int oldPoint = 0;
			String objectId = "0";
			// both result sets are ordered by object_id, so each table consumes the next run of column rows
			for (int i = 0; i < tables.length; i++) {
				try {
					objectId = tables[i][5];
					mt = new MetaTable(objectId, conPlat.parseObjectName(tables[i][3]), tables[i][0], tables[i][1], 2,
							tables[i][3], tables[i][4].equals("true"), conPlat.getType());
					curCol = null;
					oldPoint = colPoint;
					// Example: tables A and B with column rows A, A, B; A takes rows 0 and 1,
					// leaving colPoint at 2, and B then takes row 2.
					while (colPoint < columns.length && columns[colPoint][11].equals(tables[i][5])) {
						col = getColumn(mt, columns[colPoint]);

						if (curCol == null) {
							mt.setColumns(col);
						} else {
							curCol.setNext(col);
						}
						columnCache.addElement(new StringBuilder(15).append(objectId).append(idDelimiter)
								.append(columns[colPoint][0]).toString(), col);
						curCol = col;
						colPoint++;
					}
					// The count is the number of rows this table took from the shared column
					// array.
					mt.setColumnCount(colPoint - oldPoint);
					tableCache.addElement(objectId, mt);
					tableNameIndex.addElement(mt.getName().toUpperCase(), mt);
				} catch (Exception e) {
					System.out.println("表" + tables[i][0] + "(" + tables[i][1] + ",id:" + tables[i][5] + ")载入错误,原因:"
							+ e.getMessage());
					// After a failure, the table's remaining column rows are skipped so the next
					// table starts at its own rows; the failed table is not cached.
					while (colPoint < columns.length && columns[colPoint][11].equals(tables[i][5])) {
						colPoint++;
					}
				}
			}
			AttributeCommon attribute = null;
			String[][] attrRows = conPlat
					.get("select object_id,column_id,field_name, data_type, value from $[plat].meta_appendix");

			// Attribute rows whose table is not cached, because it had no columns or failed to
			// load, are ignored. A null result is treated as empty.
			for (String[] att : attrRows == null ? new String[0][] : attrRows) {
				try {
					MetaTable mt1 = tableCache.getElement(att[0]);
					if (mt1 != null) {
						String id = new StringBuilder(50).append(att[0]).append(idDelimiter).append(att[1]).append(idDelimiter)
								.append(att[2]).toString();
						if (att[2].equals("sequence")) {
							attribute = new AttributeSequence(id, att[1], att[3], att[2], att[4]);
						} else if (att[2].equals("option_id")) {
							attribute = new AttributeDict(id, att[1], att[3], att[2], att[4]);
						} else {
							attribute = new AttributeCommon(id, att[1], att[3], att[2], att[4]);
						}
						mt1.addAttribute(attribute);
						attributeCache.addElement(id, attribute);
					}
				} catch (Exception e1) {
					 e1.printStackTrace();
				}
			}
			Constraint constraint = null;
			String[][] consRows = conPlat
					.get("select a.object_id, a.constraint_name,b.column_id, a.constraint_type, a.link_table,a.delete_flag,  b.link_column from $[plat].meta_constraint a ,$[plat].meta_constraint_detail b where a.constraint_name=b.constraint_name and a.object_id=b.object_id");

			for (String[] cons : consRows == null ? new String[0][] : consRows) {
				try {
					objectId = cons[0];
					MetaTable mt1 = tableCache.getElement(objectId);
					if (mt1 != null) {
						String id = new StringBuilder(20).append(cons[0]).append(idDelimiter).append(cons[1]).append(idDelimiter)
								.append(cons[2]).toString();
						constraint = getConstraint(mt1, cons);
						// Constraints mark their columns the same way as in the single-table
						// loader, and rows for tables that are not cached are skipped.
						if (constraint.getConstraintType() != ConstraintType.Unique) {
							col = columnCache.getElement(cons[0] + idDelimiter + cons[2]);
							if (col != null) {
								col.setPrimaryKeyOrForeignKey(constraint.getConstraintType());
							}
						}

						mt1.addConstraint(constraint);
						constraintCache.addElement(id, constraint);
					}
				} catch (Exception e1) {
					 e1.printStackTrace();
				}
			}

			CacheSync sc = new CacheSync() {
				@Override
				public Object sync(String actionName, Object[] args) {
					// "remove" expects args[0] to be the cache and args[1] the key to drop.
					if (actionName.equals("remove")) {
						@SuppressWarnings("unchecked")
						Cache<String, MetaTable> cache = (Cache<String, MetaTable>) args[0];
						cache.removeElement((String) args[1]);
					} else if (actionName.equals("addElement") || actionName.equals("sync")) {

						// The reloaded table is taken from args[2] for "addElement" and from
						// args[1] for "sync".
						MetaTable value = (MetaTable) args[actionName.equals("addElement") ? 2 : 1];
						Connection con = null;
						try {
							con = ObjectManager.getConnection("plat");
							// "enable" is set to "false" on the table, name and column caches
							// during the reload and back to "true" afterwards. If the connection
							// fails, the catch leaves the value at "false".
							tableCache.setAttribute("enable", "false");
							tableNameIndex.setAttribute("enable", "false");
							columnCache.setAttribute("enable", "false");
							reloadSelfMetaTable(con, value);
							tableCache.setAttribute("enable", "true");
							tableNameIndex.setAttribute("enable", "true");
							columnCache.setAttribute("enable", "true");
						} catch (SQLException e) {

							e.printStackTrace();
						} finally {
							if (con != null) {
								con.close();
							}
						}
					}
					return null;
				}
			};

			// The handler is attached only to the table cache. The attribute and constraint caches
			// get no sync handler here.
			tableCache.setAttribute("sync", sc);

		} catch (Exception e) {
			 e.printStackTrace();

		} finally {
			// Any exception from close is ignored, including the null dereference when no
			// connection was obtained.
			try {
				conPlat.close();
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Clears only the table cache reference. That is enough to let initialize run again, which
	 * then replaces all five caches.
	 */
	public static void destroy() {
		tableCache = null;
	}

	/**
	 * Hands the table to the cache as its "syncEvent" attribute; reloadMetaTable calls this after
	 * a reload.
	 */
	public static void notifyCache(MetaTable table) {
		tableCache.setAttribute("syncEvent", table);
	}

}

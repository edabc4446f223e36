/*
 * Changes tables described in platform metadata in two places: the physical table on the table's
 * database link, through statements PersistTable builds, and the meta_* rows on the platform
 * connection. Instance methods work on the MetaTable given to the constructor, and create is
 * static because no table exists yet. Where both are changed, the physical DDL runs first. Each
 * metadata write goes through the Connection.exec overloads that also insert a sys_log row under
 * the owning system's id, and metadata changes end by reloading the table in MetaFactory. Most
 * methods wrap other exceptions in a BaseException naming the table or column.
 */
package com.drariria.database;

import com.drariria.Connection;
import com.drariria.database.util.BaseException;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.evdedex.EasyConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 表设计器：修改平台元数据中描述的表（$[plat] 中的 meta_table、meta_column、meta_appendix、
 * meta_constraint、meta_constraint_detail）并同时修改其所在连接中的物理表。<br>
 * Column rows are arrays in the meta_column order: id, lname, pname, data_type, length, not_null,
 * default_value, special_set, unit, decimal_digits, column_index. Attribute rows are object_id,
 * column_id, field_name, data_type, value. Metadata writes are logged for the system's update
 * package; DDL is built by PersistTable and run on the table's database link, where "$[link].name"
 * resolves to the link's schema.
 */
public class MetaTableDesigner {

	/**
	 * Twelve placeholders in the order getColumnRow produces, so its row binds directly; create
	 * uses it as a batch and addColumn for one row.
	 */
	private static final String INSERT_COLUMN = "insert into $[plat].meta_column (object_id,id,lname,pname,data_type,length,not_null,default_value,special_set,unit,decimal_digits,column_index) values (?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * Five placeholders; create and putAttributes pass the caller's rows through unchanged, so
	 * each row must hold these five values in this order.
	 */
	private static final String INSERT_ATTRIBUTE = "insert into $[plat].meta_appendix (object_id,column_id,field_name,data_type,value) values (?,?,?,?,?)";

	/** The object type of a table in the object tree and in meta_table.type. */
	private static final int TABLE_TYPE = 2;

	/**
	 * The table every instance method reads and changes; after a metadata write it is handed to
	 * MetaFactory.reloadMetaTable.
	 */
	private final MetaTable mt;

	public MetaTableDesigner(MetaTable mt) {
		this.mt = mt;
	}

	/**
	 * 新建表：写入元数据，登记到应用下的对象树，并（除非只建元数据）建物理表及其主键。
	 *
	 * @param appId 应用（父对象）ID
	 * @param objectId 新表的对象ID
	 * @param columns 列定义
	 * @param attributes 列属性，可为null
	 * @param pmk 主键列ID，如 ",12,13,"，无主键时为空串
	 * @param metaDataOnly 只描述已有的表，不建物理表
	 * @param primaryKeyName 已有表的主键名；为空时用 PK_物理名
	 */
	public static void create(Connection conPlat, String appId, String objectId, String lname, String pname,
			String dblink, boolean isAuth, String[][] columns, String[][] attributes, String pmk,
			boolean metaDataOnly, String userId, String primaryKeyName) throws BaseException {
		// The application must already be in the object tree, because the new table is added as
		// its child at the end.
		ObjectNode app = ObjectManager.getObject(appId);
		if (app == null) {
			throw new BaseException("应用不存在:" + appId);
		}
		if (pname == null || pname.length() == 0 || columns == null || columns.length == 0) {
			throw new BaseException("表的物理名和列不能为空");
		}
		// The same name is used for the primary key DDL and for the meta_constraint and
		// meta_constraint_detail rows.
		String pkName = primaryKeyName == null || primaryKeyName.length() == 0
				? ConstraintType.PrimaryKey.getPrefix() + "_" + pname : primaryKeyName;
		ArrayList<String> keys = new ArrayList<String>();
		// Pieces are trimmed and empty ones dropped: ",12,13," splits into "", "12" and "13" and
		// yields keys 12 and 13, while null or "" yields none, so no key is created.
		for (String k : (pmk == null ? "" : pmk).split(",")) {
			if (k.trim().length() > 0) {
				keys.add(k.trim());
			}
		}
		try {
			Connection conLocal = ObjectManager.getConnection(dblink);
			// The catalog is the link's physical schema name from parseObjectName, and the
			// database type chooses the DDL dialect later.
			MetaTable table = new MetaTable(objectId, conLocal.parseObjectName(dblink), lname, pname, TABLE_TYPE,
					dblink, isAuth, conLocal.getType());
			MetaColumn[] cols = new MetaColumn[columns.length];
			// Each row is parsed by MetaFactory.getColumn; a column whose id is in keys is marked
			// as primary key, and each column is linked to the next, so setColumns receives the
			// head of a list in row order.
			for (int i = 0; i < columns.length; i++) {
				cols[i] = MetaFactory.getColumn(table, columns[i]);
				if (keys.contains(String.valueOf(cols[i].getId()))) {
					cols[i].setPrimaryKeyOrForeignKey(ConstraintType.PrimaryKey);
				}
				if (i > 0) {
					cols[i - 1].setNext(cols[i]);
				}
			}
			table.setColumns(cols[0]);
			table.setColumnCount(cols.length);
			if (!metaDataOnly) {
				// The physical table is built first, so a failing CREATE leaves no metadata behind.
				MetaTableDesigner designer = new MetaTableDesigner(table);
				designer.createTable(conLocal);
				designer.createPrimaryKey(conLocal, pkName);
			}
			// Looked up once, so every metadata insert below is logged under the same system.
			String systemId = getSystemId(appId);
			conPlat.exec("insert into $[plat].meta_table (object_id,lname,pname,type,dblink,auth) values (?,?,?,?,?,?)",
					new String[] { objectId, lname, pname, String.valueOf(TABLE_TYPE), dblink, String.valueOf(isAuth) },
					conPlat, systemId, userId);
			// Rows are rebuilt from the parsed columns, not taken from the input, and inserted in
			// one batch.
			String[][] rows = new String[cols.length][];
			for (int i = 0; i < cols.length; i++) {
				rows[i] = getColumnRow(cols[i]);
			}
			conPlat.exec(INSERT_COLUMN, rows, conPlat, systemId, userId);
			if (attributes != null && attributes.length > 0) {
				conPlat.exec(INSERT_ATTRIBUTE, attributes, conPlat, systemId, userId);
			}
			// Constraint rows are written only when at least one key column exists: one
			// meta_constraint row, plus one detail row per key column, all under pkName.
			if (keys.size() > 0) {
				conPlat.exec("insert into $[plat].meta_constraint (object_id,constraint_name,constraint_type,link_table,delete_flag) values (?,?,?,null,0)",
						new String[] { objectId, pkName, ConstraintType.PrimaryKey.toString() }, conPlat, systemId, userId);
				String[][] details = new String[keys.size()][];
				for (int i = 0; i < details.length; i++) {
					details[i] = new String[] { objectId, pkName, keys.get(i) };
				}
				conPlat.exec("insert into $[plat].meta_constraint_detail (object_id,constraint_name,column_id,link_column) values (?,?,?,null)",
						details, conPlat, systemId, userId);
			}
			// The object tree entry and the cache load come last, once all metadata rows exist.
			app.addChild(conPlat, objectId, lname, TABLE_TYPE, userId);
			MetaFactory.loadMetaTable(conPlat, objectId);
		} catch (BaseException e) {
			// A BaseException passes through unchanged; anything else is wrapped with the physical
			// name.
			throw e;
		} catch (Exception e) {
			throw new BaseException("无法创建表" + pname + ":" + e.getMessage(), e);
		}
	}

	/**
	 * 在表所在的连接中建物理表、主键和外键（例如把表移到另一个连接之后）。
	 */
	public void createPhysicalTable(Connection conPlat, String userId) throws BaseException {
		try {
			Connection conLocal = ObjectManager.getConnection(mt.getDblink());
			// The table must exist before its constraints, so the primary key and then the foreign
			// keys follow the CREATE.
			createTable(conLocal);
			createPrimaryKey(conLocal, getPrimaryKeyName());
			createForeignKeys(conLocal);
		} catch (BaseException e) {
			throw e;
		} catch (Exception e) {
			throw new BaseException("无法创建表" + mt.getPname() + ":" + e.getMessage(), e);
		}
	}

	/** 只建物理表的列，不建约束（安装时先建全部表，再建主键、外键）。 */
	public void createPersistTable(Connection conPlat, Connection conLocal, String userId) throws BaseException {
		try {
			createTable(conLocal);
		} catch (Exception e) {
			throw new BaseException("无法创建表" + mt.getPname() + ":" + e.getMessage(), e);
		}
	}

	/** 按元数据建物理表的主键。 */
	public void cratePersistPKConstraint(Connection conPlat, Connection conLocal, String userId) throws BaseException {
		try {
			// Any failure, a BaseException included, is wrapped with a message naming the primary
			// key.
			createPrimaryKey(conLocal, getPrimaryKeyName());
		} catch (Exception e) {
			throw new BaseException("无法创建表" + mt.getPname() + "的主键:" + e.getMessage(), e);
		}
	}

	/** 按元数据建物理表的外键。 */
	public void cratePersistFKConstraint(Connection conPlat, Connection conLocal, String userId) throws BaseException {
		try {
			createForeignKeys(conLocal);
		} catch (BaseException e) {
			throw e;
		} catch (Exception e) {
			throw new BaseException("无法创建表" + mt.getPname() + "的外键:" + e.getMessage(), e);
		}
	}

	/** 删除物理表（连同引用它的约束）。 */
	public void dropPersistTable(Connection conPlat, Connection conLocal, String userId) throws BaseException {
		try {
			PersistTable pt = new PersistTable(conLocal.getType());
			// PersistTable may return several statements; they run in the returned order.
			for (String sql : pt.dropTable(mt.getCatalog(), mt.getDblink(), mt.getName())) {
				conLocal.exec(sql);
			}
		} catch (Exception e) {
			throw new BaseException("无法删除表" + mt.getPname() + ":" + e.getMessage(), e);
		}
	}

	/**
	 * 删除表之后调用（元数据的行已由对象树删除）：删除物理表（除非只删元数据），并把表移出缓存。
	 */
	public void drop(Connection conPlat, boolean metaDataOnly, String userId) throws BaseException {
		if (!metaDataOnly) {
			try {
				dropPersistTable(conPlat, ObjectManager.getConnection(mt.getDblink()), userId);
			} catch (BaseException e) {
				throw e;
			} catch (Exception e) {
				throw new BaseException("无法删除表" + mt.getPname() + ":" + e.getMessage(), e);
			}
		}
		MetaFactory.reloadMetaTable(conPlat, mt);
	}

	public void updateLname(Connection conPlat, String lname, String userId) throws BaseException {
		try {
			// Only the metadata and the object tree name change; the physical table is untouched,
			// and the node is renamed only while the object is in the tree.
			conPlat.exec("update $[plat].meta_table set lname=? where object_id=?", new String[] { lname, mt.getId() },
					conPlat, getSystemId(mt.getId()), userId);
			ObjectNode node = ObjectManager.getObject(mt.getId());
			if (node != null) {
				node.updateName(conPlat, lname, userId);
			}
			MetaFactory.reloadMetaTable(conPlat, mt);
		} catch (Exception e) {
			throw new BaseException("无法修改表名:" + e.getMessage(), e);
		}
	}

	/** 修改物理名，同时改物理表的名字。 */
	public void updatePname(Connection conPlat, String pname, String userId) throws BaseException {
		try {
			Connection conLocal = ObjectManager.getConnection(mt.getDblink());
			// The physical rename runs first, so if it fails the exception skips the update and
			// meta_table keeps the old name.
			conLocal.exec(new PersistTable(conLocal.getType()).alterName(mt.getDblink(), mt.getPname(), pname));
			conPlat.exec("update $[plat].meta_table set pname=? where object_id=?", new String[] { pname, mt.getId() },
					conPlat, getSystemId(mt.getId()), userId);
			MetaFactory.reloadMetaTable(conPlat, mt);
		} catch (Exception e) {
			throw new BaseException("无法修改表的物理名:" + e.getMessage(), e);
		}
	}

	/** 设置表是否具备全部列权限。 */
	public void alterAuthTable(Connection conPlat, boolean isAuth, String userId) throws BaseException {
		// When the setting is unchanged, nothing is written, so no sys_log row and no reload.
		if (mt.isAuth() == isAuth) {
			return;
		}
		try {
			conPlat.exec("update $[plat].meta_table set auth=? where object_id=?",
					new String[] { String.valueOf(isAuth), mt.getId() }, conPlat, getSystemId(mt.getId()), userId);
			MetaFactory.reloadMetaTable(conPlat, mt);
		} catch (Exception e) {
			throw new BaseException("无法修改表的权限设置:" + e.getMessage(), e);
		}
	}

	/**
	 * 增加列：写入元数据和属性，并（除非只改元数据）在物理表中加列。
	 */
	public void addColumn(Connection conPlat, String[] col, String[][] atts, boolean metadataOnly, String userId)
			throws BaseException {
		MetaColumn column = MetaFactory.getColumn(mt, col);
		// Duplicate check by physical name against the loaded columns, done before any DDL or
		// metadata write.
		if (mt.getColumnByName(column.getPname()) != null) {
			throw new BaseException("列" + column.getPname() + "已存在");
		}
		try {
			if (!metadataOnly) {
				Connection conLocal = ObjectManager.getConnection(mt.getDblink());
				// With metadataOnly the physical table is left as it is; otherwise the statements
				// run in order on the table's link.
				for (String sql : new PersistTable(conLocal.getType()).addColumn(mt.getCatalog(), mt.getDblink(),
						mt.getName(), column)) {
					conLocal.exec(sql);
				}
			}
			String systemId = getSystemId(mt.getId());
			// A single-row insert built from the parsed column; the given attributes then replace
			// any of the same name.
			conPlat.exec(INSERT_COLUMN, getColumnRow(column), conPlat, systemId, userId);
			putAttributes(conPlat, atts, systemId, userId);
			MetaFactory.reloadMetaTable(conPlat, mt);
		} catch (Exception e) {
			throw new BaseException("无法增加列" + column.getPname() + ":" + e.getMessage(), e);
		}
	}

	/**
	 * 修改列：改物理表的列（除非只改元数据），再改元数据；给出的属性替换同名的旧属性。
	 */
	public void alterColumn(Connection conPlat, String id, String[] col, String[][] atts, boolean metadataOnly,
			String userId) throws BaseException {
		MetaColumn old = mt.getColumn(id);
		if (old == null) {
			throw new BaseException("列不存在:" + id);
		}
		MetaColumn column = MetaFactory.getColumn(mt, col);
		try {
			if (!metadataOnly) {
				Connection conLocal = ObjectManager.getConnection(mt.getDblink());
				// Both the old and the new definition go to PersistTable, which builds the
				// statements that change one into the other.
				for (String sql : new PersistTable(conLocal.getType()).alterColumn(mt.getCatalog(), mt.getDblink(),
						mt.getName(), old, column)) {
					conLocal.exec(sql);
				}
			}
			String systemId = getSystemId(mt.getId());
			// getUpdateRow reorders the column row to fit these placeholders, and the where clause
			// uses the given id.
			conPlat.exec("update $[plat].meta_column set lname=?,pname=?,data_type=?,length=?,not_null=?,default_value=?,special_set=?,unit=?,decimal_digits=?,column_index=? where object_id=? and id=?",
					getUpdateRow(column, id), conPlat, systemId, userId);
			putAttributes(conPlat, atts, systemId, userId);
			MetaFactory.reloadMetaTable(conPlat, mt);
		} catch (Exception e) {
			throw new BaseException("无法修改列" + old.getPname() + ":" + e.getMessage(), e);
		}
	}

	/**
	 * 删除列。主键列和外键列要先删除约束。
	 */
	public void dropColumn(Connection conPlat, String id, boolean metaOnly, String userId) throws BaseException {
		MetaColumn column = mt.getColumn(id);
		if (column == null) {
			throw new BaseException("列不存在:" + id);
		}
		// Refused before any change, so no constraint is left naming a dropped column.
		if (column.isPrimaryKey() || column.hasForeignKey()) {
			throw new BaseException("列" + column.getPname() + "有主键或外键约束,请先删除约束");
		}
		try {
			if (!metaOnly) {
				Connection conLocal = ObjectManager.getConnection(mt.getDblink());
				conLocal.exec(new PersistTable(conLocal.getType()).dropColumn(mt.getName(), column.getPname()));
			}
			String systemId = getSystemId(mt.getId());
			String[] key = new String[] { mt.getId(), id };
			// Attribute rows go first, then the column row, both keyed by object id and column id.
			conPlat.exec("delete from $[plat].meta_appendix where object_id=? and column_id=?", key, conPlat, systemId,
					userId);
			conPlat.exec("delete from $[plat].meta_column where object_id=? and id=?", key, conPlat, systemId, userId);
			MetaFactory.reloadMetaTable(conPlat, mt);
		} catch (Exception e) {
			throw new BaseException("无法删除列" + column.getPname() + ":" + e.getMessage(), e);
		}
	}

	/**
	 * 把列在清单中的位置移动 off 位（负数向前），其余列依次顺延；列序号重新从0编起。
	 */
	public void moveColumn(Connection conPlat, String id, int off, String userId) throws BaseException {
		MetaColumn[] cols = mt.getColumnArray();
		List<MetaColumn> list = new ArrayList<MetaColumn>(cols.length);
		int from = -1;
		// Null entries in the column array are skipped, so positions count only real columns.
		for (MetaColumn c : cols) {
			if (c == null) {
				continue;
			}
			if (String.valueOf(c.getId()).equals(id)) {
				from = list.size();
			}
			list.add(c);
		}
		if (from < 0) {
			throw new BaseException("列不存在:" + id);
		}
		// The target is clamped to the list: with columns A, B, C, D at indexes 0 to 3, moving D
		// by off -2 gives from 3 and to 1, so the list becomes A, D, B, C.
		int to = Math.max(0, Math.min(list.size() - 1, from + off));
		list.add(to, list.remove(from));
		ArrayList<String[]> rows = new ArrayList<String[]>();
		for (int i = 0; i < list.size(); i++) {
			// Only columns whose stored index differs from their new position get a row; in the
			// example D, B and C are set to 1, 2 and 3 while A keeps 0, and if none differ nothing
			// is written.
			if (list.get(i).getColumnIndex() != i) {
				rows.add(new String[] { String.valueOf(i), mt.getId(), String.valueOf(list.get(i).getId()) });
			}
		}
		if (rows.isEmpty()) {
			return;
		}
		try {
			conPlat.exec("update $[plat].meta_column set column_index=? where object_id=? and id=?",
					rows.toArray(new String[rows.size()][]), conPlat, getSystemId(mt.getId()), userId);
			MetaFactory.reloadMetaTable(conPlat, mt);
		} catch (Exception e) {
			throw new BaseException("无法移动列:" + e.getMessage(), e);
		}
	}

	// ------------------------------------------------------------------------------------------

	private void createTable(Connection conLocal) throws Exception {
		PersistTable pt = new PersistTable(mt.getDBType());
		// The table's stored database type picks the dialect, and the link's JDBC metadata is
		// passed on for building the CREATE.
		conLocal.exec(pt.createTable(conLocal.getMetaData(), mt.getName(), mt, mt.getColumnArray()));
	}

	/** Phoenix sets its key inside CREATE TABLE. */
	private void createPrimaryKey(Connection conLocal, String pkName) throws Exception {
		MetaColumn[] pks = mt.getPrimaryKeys();
		// With no key columns there is nothing to add.
		if (pks.length == 0 || mt.getDBType() == EasyConnection.PHOENIX) {
			return;
		}
		PersistTable pt = new PersistTable(mt.getDBType());
		for (String sql : pt.addPrimaryKey(pkName, mt.getCatalog(), mt.getDblink(), mt.getName(), pks)) {
			conLocal.exec(sql);
		}
	}

	/**
	 * One statement per foreign key constraint name; its columns refer to the linked table's
	 * columns in detail order.
	 */
	private void createForeignKeys(Connection conLocal) throws Exception {
		// Each foreign key row holds one column pair; rows are grouped by constraint name, and
		// names keeps the first-seen order because HashMap order is not defined.
		HashMap<String, List<Constraint>> byName = new HashMap<String, List<Constraint>>();
		List<String> names = new ArrayList<String>();
		for (Constraint c : mt.getConstraints()) {
			if (c.getConstraintType() != ConstraintType.ForeignKey) {
				continue;
			}
			List<Constraint> l = byName.get(c.getConstraintName());
			if (l == null) {
				byName.put(c.getConstraintName(), l = new ArrayList<Constraint>());
				names.add(c.getConstraintName());
			}
			l.add(c);
		}
		PersistTable pt = new PersistTable(mt.getDBType());
		for (String name : names) {
			List<Constraint> l = byName.get(name);
			// The linked table and the delete flag come from the group's first row; a linked table
			// missing from MetaFactory raises a BaseException, which cratePersistFKConstraint
			// passes on unwrapped.
			MetaTable parent = MetaFactory.getObject(l.get(0).getLinkTable());
			if (parent == null) {
				throw new BaseException("外键" + name + "引用的表不存在:" + l.get(0).getLinkTable());
			}
			String[] cols = new String[l.size()];
			String[] refs = new String[l.size()];
			// cols and refs pair up in the group's row order: rows 5→1 and 6→2 make this table's
			// columns 5 and 6 refer to the parent's columns 1 and 2, by physical name.
			for (int i = 0; i < cols.length; i++) {
				cols[i] = mt.getColumn(l.get(i).getColumnId()).getPname();
				refs[i] = parent.getColumn(l.get(i).getLinkColumn()).getPname();
			}
			for (String sql : pt.addForeignKey(name, mt.getName(), cols, parent.getName(), refs,
					l.get(0).getDeleteFlag())) {
				conLocal.exec(sql);
			}
		}
	}

	/** The name of the table's primary key in the metadata, or PK_pname. */
	private String getPrimaryKeyName() {
		// The first primary key constraint's name is used; the fallback follows the same pattern
		// create uses when no name is given.
		Constraint[] pk = mt.getConstraints(ConstraintType.PrimaryKey);
		if (pk != null && pk.length > 0) {
			return pk[0].getConstraintName();
		}
		return ConstraintType.PrimaryKey.getPrefix() + "_" + mt.getPname();
	}

	/** Replaces the column attributes of the same name with the given rows. */
	private static void putAttributes(Connection conPlat, String[][] atts, String systemId, String userId)
			throws Exception {
		if (atts == null || atts.length == 0) {
			return;
		}
		// Each row first deletes the attribute with that object id, column id and field name, so
		// the batch insert below replaces it rather than adding a second row with that name.
		for (String[] a : atts) {
			conPlat.exec("delete from $[plat].meta_appendix where object_id=? and column_id=? and field_name=?",
					new String[] { a[0], a[1], a[2] }, conPlat, systemId, userId);
		}
		conPlat.exec(INSERT_ATTRIBUTE, atts, conPlat, systemId, userId);
	}

	/**
	 * The meta_column row of a column, with its values as MetaFactory.getColumn read them (an
	 * empty decimal_digits is 0, a bad length the type's default).
	 */
	private static String[] getColumnRow(MetaColumn c) {
		// Enums are stored by getValue and booleans as "true" or "false", in INSERT_COLUMN's
		// order.
		return new String[] { c.getObjectId(), String.valueOf(c.getId()), c.getLname(), c.getPname(),
				String.valueOf(c.getDataType().getValue()), String.valueOf(c.getLength()), String.valueOf(c.isNotNull()),
				c.getDefaultValue(), String.valueOf(c.getSpecialSet().getValue()), c.getUnit(),
				String.valueOf(c.getDecimalDigits()), String.valueOf(c.getColumnIndex()) };
	}

	/** getColumnRow's values for the update: the fields after the id, then object_id and id. */
	private static String[] getUpdateRow(MetaColumn c, String id) {
		String[] row = getColumnRow(c);
		String[] r = new String[12];
		// Copies the ten fields from lname to column_index (row[2..11]) into r[0..9], then adds
		// object_id and the given id for the where clause.
		System.arraycopy(row, 2, r, 0, 10);
		r[10] = row[0];
		r[11] = id;
		return r;
	}

	/** The system the object belongs to, under which its changes are logged. */
	private static String getSystemId(String objectId) {
		ObjectNode node = ObjectManager.getObject(objectId);
		// Changes to an object with no tree node, or whose upTo(0) node is missing, are logged
		// with an empty system id.
		ObjectNode sys = node == null ? null : node.upTo(0);
		return sys == null ? "" : sys.getId();
	}
}

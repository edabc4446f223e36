package com.drariria;

import com.drariria.database.MetaFactory;
import com.drariria.workbench.ObjectManager;

/** Program definitions for tests: tables known by their metadata, queries of the query designer, programs and their layouts. */
public final class ProgramFixture {
	/** A table of its own with its rows, known by its metadata as id: columns (id, lname, pname, type), key on column 1. */
	public static void table(Connection con, String id, String create, String rows, String columns) throws Exception {
		String name = create.substring(0, create.indexOf(' '));
		con.exec("drop table if exists $[plat]." + name, new String[0]);
		con.exec("create table $[plat]." + create, new String[0]);
		con.exec("insert into $[plat]." + name + " values " + rows, new String[0]);
		for (String t : new String[] { "meta_table", "meta_column", "meta_constraint", "meta_constraint_detail" })
			con.exec("delete from $[plat]." + t + " where object_id=?", new String[] { id });
		con.exec("insert into $[plat].meta_table (object_id,lname,pname,type,dblink) values (?,?,?,2,'plat')", new String[] { id, name, name });
		con.exec("insert into $[plat].meta_column (object_id,id,lname,pname,data_type,length,special_set,column_index)"
				+ " select '" + id + "',c.*,40,0,c.column1 from (values " + columns + ") c", new String[0]);
		con.exec("insert into $[plat].meta_constraint (object_id,constraint_name,constraint_type,link_table) values (?,'pk','P','-999')",
				new String[] { id });
		con.exec("insert into $[plat].meta_constraint_detail (object_id,constraint_name,column_id,link_column) values (?,'pk',1,0)",
				new String[] { id });
		MetaFactory.loadMetaTable(con, id);
	}

	/** A query of the query designer over a table (alias tab1), with (query_id, order_id, column_name, point) columns. */
	public static void query(Connection con, String id, String table, String columns) throws Exception {
		for (String t : new String[] { "app_query", "app_query_column", "app_query_import" })
			con.exec("delete from $[plat]." + t + " where query_id=?", new String[] { id });
		con.exec("insert into $[plat].app_query (query_id,query_name,content,is_join) values (?,?,'','0')", new String[] { id, id });
		con.exec("insert into $[plat].app_query_column (query_id,order_id,column_name,point) values " + columns, new String[0]);
		con.exec("insert into $[plat].app_query_import (query_id,alias,import_name) values (?,'tab1',?)",
				new String[] { id, "$[plat]." + table });
	}

	/** Maps a query's code and title columns onto columns 1 and 2 of a table for an import (ctrl_tabquery index 1, ctrl_transfer). */
	public static void transfer(Connection con, String id, String table, String query) throws Exception {
		con.exec("delete from $[plat].ctrl_tabquery where object_id=?", new String[] { id });
		con.exec("delete from $[plat].ctrl_transfer where module_id=?", new String[] { id });
		con.exec("insert into $[plat].ctrl_tabquery (object_id,tab_id,query_id,index_id) values (?,?,?,1)", new String[] { id, table, query });
		con.exec("insert into $[plat].ctrl_transfer (module_id,index_id,tabitem_id,source_column) values (?,1,1,'code'),(?,1,2,'title')",
				new String[] { id, id });
	}

	/**
	 * A program of the given type on a table or query, with its ctrl_lst rows (module_id, seq, list_item, tab_id, list_title,
	 * width) and ctrl_input rows (object_id, tab_id, tabitem_id, row_index, ctrl_type, hide_flag, query_column), if any; each
	 * field ends its row of the form (wrap_flag), so the form shows every field.
	 */
	public static void program(Connection con, String id, String type, String table, String query, String lists, String inputs) throws Exception {
		for (String t : new String[] { "object_base", "prg_base", "ctrl_input" })
			con.exec("delete from $[plat]." + t + " where object_id=?", new String[] { id });
		con.exec("delete from $[plat].ctrl_lst where module_id=?", new String[] { id });
		con.exec("insert into $[plat].object_base (object_id,parent_id,object_type,object_name) values (?,'0',7,?)", new String[] { id, id });
		con.exec("insert into $[plat].prg_base (object_id,prglogic_name,prgtype,tab_id,query_id,event_name,default_show,label_width)"
				+ " values (?,?,?,?,?,'',1,80)", new String[] { id, id, type, table, query });
		if (lists != null)
			con.exec("insert into $[plat].ctrl_lst (module_id,seq,list_item,tab_id,list_title,width) values " + lists, new String[0]);
		if (inputs != null)
			con.exec("insert into $[plat].ctrl_input (object_id,tab_id,tabitem_id,row_index,ctrl_type,hide_flag,query_column,width,"
					+ "wrap_flag,readonly_flag) select c.*,'200','true','false' from (values " + inputs + ") c", new String[0]);
		ObjectManager.loadObject(con, id);
	}

	private ProgramFixture() {
	}
}

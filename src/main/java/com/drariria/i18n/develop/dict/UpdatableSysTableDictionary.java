/*
 * Gathers texts stored in fixed system tables for translation, and keeps their translations in the
 * platform i18n_index table under the object type "sys_table". load reads this type's rows into
 * referenceTable as [index_key, value in the current locale's column, object_id, title], filling
 * the title by matching object_id against the sysTables list. getTranslatable queries each listed
 * table and returns [context, text, title] rows. create updates or inserts the translated rows,
 * keyed by index_key, object_id and object_type, and then calls reload. The locale is pasted into
 * the SQL as a column name, so it must name an existing column of i18n_index.
 */
package com.drariria.i18n.develop.dict;

import com.drariria.Connection;
import com.drariria.i18n.runtime.dict.I18nDict;
import com.drariria.i18n.runtime.dict.TableDictionary;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Log;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UpdatableSysTableDictionary extends TableDictionary implements Updatable {

	//系统表词条类
	private class SystemTable {
		String title;//标题
		String conName;//连接名
		String tableName;//表名
		String toBeTranslateField;//待翻译字段
		String condition;//条件

		/**
		 * A null condition means appendTranslatable reads every row of the table.
		 */
		public SystemTable(String title, String conName, String tableName, String toBeTranslateField, String condition) {
			super();
			this.title = title;
			this.conName = conName;
			this.tableName = tableName;
			this.toBeTranslateField = toBeTranslateField;
			this.condition = condition;
		}
	}

	/**
	 * Each entry's "conName.tableName", such as "cert.sys_wallpapers", becomes the object_id
	 * (context) of its texts, and its title fills the third column.
	 */
	SystemTable[] sysTables = {new SystemTable("壁纸名称", "cert", "sys_wallpapers", "name", null),
			new SystemTable("主题名称", "cert", "sys_themes", "name", null)
	};

	/**
	 * Value written to and matched against i18n_index.object_type, which keeps these rows apart
	 * from those of other dictionaries.
	 */
	protected String objectType = "sys_table";

	public UpdatableSysTableDictionary(String locale, String dictName) {
		super(locale, dictName);
	}

	@Override
	public boolean exists(Param param) {
		Connection conPlat = param.getConnection("plat");
		// Returns true only when at least one row of this type has a non-null value in the current
		// locale's column.
		String[] r = conPlat.getRow("select object_id from $[plat].i18n_index where object_type=? and " + this.locale + " is not null",
				new String[]{this.objectType});
		if(r == null || r.length <= 0) {
			return false;
		}
		return true;
	}

	@Override
	public void load(Param param) {
		// Once loaded is set, later calls return without querying.
		if(this.loaded) {
			return;
		}
		try {
			// Maps object_id to title, e.g. "cert.sys_themes" to the theme title, so each loaded
			// row can be labelled.
			HashMap<String, String> m = new HashMap<String, String>();
			for (SystemTable t : this.sysTables) {
				m.put(t.conName+"."+t.tableName, t.title);
			}
			Connection con = param.getConnection("plat");
			// The fourth column is selected as an empty string only to reserve a slot for the
			// title filled below.
			this.referenceTable = con.get(
					"select index_key,"+this.locale+",object_id,'' from $[plat].i18n_index where object_type=?",
					new String[] { this.objectType });
			for (String[] r : this.referenceTable) {
				// A row whose object_id matches no sysTables entry gets a null title.
				r[3] = m.get(r[2]);
			}
			this.loaded = true;
		} catch(Exception e) {
			e.printStackTrace();
			Log.error("国际化字典载入错误。");
		}
	}

	/**
	 * 获取所有的待翻译的词条<br>
	 * 词条组为二维数组格式，其构成为：<br>
	 * [[上下文, 词条, 标题]]
	 * @param param 参数
	 * @return 获取所有的待翻译的词条
	 */
	@Override
	public String[][] getTranslatable(Param param) {
		ArrayList<String[]> arr = new ArrayList<String[]>();
		for(SystemTable t:this.sysTables) {
			this.appendTranslatable(param, arr, t);
		}
		return arr.toArray(new String[arr.size()][]);
	}

	private void appendTranslatable(Param param, ArrayList<String[]> arr, SystemTable t) {

		Connection con = param.getConnection(t.conName);

		//构建sql
		String objectId = t.conName + "." + t.tableName;
		// For the wallpaper entry this builds "select name from $[cert].sys_wallpapers", with no
		// WHERE clause because its condition is null.
		String sql = "select " + t.toBeTranslateField + " from $["+t.conName+"]."+t.tableName;
		if(t.condition != null) {
			sql += " where " + t.condition;
		}

		//获取数据
		String[][]result = con.get(sql);

		//添加数据
		if(result.length > 0){
			// Adds one entry per record without removing duplicates, so a name stored in two rows
			// yields two entries.
			for(int i = 0; i < result.length; i ++){
				arr.add(new String[]{objectId, result[i][0], t.title});
			}
			return;
		}
	}


	@Override
	public I18nDict[] findAllDictionary(String locale) {

		// Only this dictionary is returned; no dictionaries of other locales are linked.
		return new I18nDict[] {this};
	}

	@Override
	public void removeAllDictionary(Param param, String locale) {
		Connection conPlat = param.getConnection("plat");;
		// Deletes this type's rows for every locale, whatever the locale argument is, and then
		// reloads.
		conPlat.exec("delete from $[plat].i18n_index where object_type=?", new String[] {this.objectType});
		this.reload(param);
	}

	@Override
	public void destroy(Param param) {
		Connection conPlat = param.getConnection("plat");;
		// Clears only the current locale's column, so the rows and other locales' translations
		// stay.
		conPlat.exec("update $[plat].i18n_index set "+this.locale+" = null where object_type=?",
				new String[] {this.objectType});
		this.reload(param);
	}

	@Override
	public void create(Param param, String[][] content) {
		// Incoming rows are [object_id, index_key, value] and are reordered into the bind order
		// [value, index_key, object_id, objectType] that both the UPDATE and the INSERT below use.
		String[][] r = new String[content.length][4];
		for(int i = 0; i < r.length; i ++){
			r[i][0] = content[i][2];//locale
			r[i][1] = content[i][1];//index_key
			r[i][2] = content[i][0];//object_id
			r[i][3] = this.objectType;
		}
		Connection conPlat = param.getConnection("plat");;
		// Each entry is updated if its row already exists and inserted otherwise.
		String systemId;
		String userId = param.getStr("userId");
		for(int k = 0; k < r.length; k ++) {
			// One lookup per entry decides between UPDATE and INSERT.
			String[] existing = conPlat.getRow("select index_key from $[plat].i18n_index where index_key=? and object_id=? and object_type=?",
					new String[] {r[k][1], r[k][2], r[k][3]});
			// index_key is looked up as an object id; when a node is found, the id of upTo(0) and
			// the userId parameter are passed to exec along with the row.
			ObjectNode moduleNode = ObjectManager.getObject(r[k][1]);//获取所属系统
			if(moduleNode != null) {
				systemId = moduleNode.upTo(0).getId();
				if(existing != null && existing.length > 0){
					conPlat.exec("update $[plat].i18n_index set "+this.locale+" = ? where index_key=? and object_id=? and object_type=?", r[k], conPlat, systemId, userId);
				} else {
					conPlat.exec("insert into $[plat].i18n_index ("+this.locale+",index_key,object_id,object_type)values(?,?,?,?)",
							r[k], conPlat, systemId, userId);
				}
			} else {
				if(existing != null && existing.length > 0){
					conPlat.exec("update $[plat].i18n_index set "+this.locale+" = ? where index_key=? and object_id=? and object_type=?", r[k]);
				} else {
					conPlat.exec("insert into $[plat].i18n_index ("+this.locale+",index_key,object_id,object_type)values(?,?,?,?)",
							r[k]);
				}
			}
		}
		// Reloads so that referenceTable reflects the rows just written.
		this.reload(param);
	}

	/**
	 * Does nothing for this dictionary.
	 */
	@Override
	public void update(Param param, Map<String, String> map) {

	}

}

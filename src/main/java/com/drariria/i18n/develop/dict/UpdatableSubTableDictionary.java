/*
 * Base for updatable dictionaries that keep one locale's translations for a workbench object in
 * the i18n_index table, using the locale name as the column name. Subclasses set objectId and
 * objectType; most statements here filter on objectId, and many also filter on objectType. load
 * fills referenceTable until the loaded flag is set. create, destroy, removeAllDictionary and
 * update write rows and then call reload, passing the object's system id and the user id along
 * with each statement.
 */
package com.drariria.i18n.develop.dict;

import com.drariria.Connection;
import com.drariria.HttpSession;
import com.drariria.Lanbeza;
import com.drariria.i18n.runtime.dict.I18nDict;
import com.drariria.i18n.runtime.dict.TableDictionary;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Log;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;

import java.util.HashMap;
import java.util.Map;

public abstract class UpdatableSubTableDictionary extends TableDictionary
		implements Updatable {

	protected String objectId;
	protected String objectType;

	public UpdatableSubTableDictionary(String locale, String dictName) {
		super(locale, dictName);
	}

	/**
	 * True when any row for objectId has a non-null value in this locale's column; objectType is
	 * not checked.
	 */
	public boolean exists(Param param) {
		Connection conPlat = param.getConnection("plat");

		String[] r = conPlat
				.getRow("select object_id from $[plat].i18n_index where object_id=? and "
						+ locale + " is not null", new String[] { objectId });

		if (r != null && r.length > 0) {
			return true;
		}
		return false;
	}

	public void load(Param param) {
		if (loaded)
			return;

		try {
			Connection con = param.getConnection("plat");
			// Rows are [index_key, translation, object_id], exactly as stored.
			referenceTable = con.get("select index_key," + locale
					+ ",object_id from $[plat].i18n_index where object_id=?",
					new String[] { objectId });
			// On failure loaded stays false, so the next call queries again.
			loaded = true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.error("国际化字典载入错误。");
		}
	}

	public String getSystemId(Param param) {
		ObjectNode moduleNode = ObjectManager.getObject(objectId);
		// The system id is the id of the node that upTo(0) returns for this object.
		String systemId = moduleNode.upTo(0).getId();
		return systemId;
	}

	public void create(Param param, String[][] content) {
		String user_id = param.getStr("userId");
		String systemId = getSystemId(param);
		Connection conPlat = param.getConnection("plat");
		for (int i = 0; i < content.length; i++) {
			// Content rows are read as object id, index key and translation:
			// {"123","Save","Enregistrer"} becomes {"Enregistrer","Save","123",objectType}, which
			// matches the parameter order of both statements.
			String[] r = new String[4];
			r[0] = content[i][2];
			r[1] = content[i][1];
			r[2] = content[i][0];
			r[3] = objectType;
			String[] existing = conPlat
					.getRow("select index_key from $[plat].i18n_index where object_id=? and object_type=? and index_key=?",
							new String[] { objectId, objectType, r[1] });
			if (existing != null && existing.length > 0) {
				conPlat.exec("update $[plat].i18n_index set " + locale
						+ " = ? where index_key=? and object_id=? and object_type=?",r, conPlat,
								systemId, user_id);
			} else {
				conPlat.exec("insert into $[plat].i18n_index ("
						+ locale
						+ ",index_key,object_id,object_type)values(?,?,?,?)", r, conPlat,
								systemId, user_id);
			}
		}
		reload( param );
	}

	public void destroy(Param param) {
		Connection conPlat = param.getConnection("plat");
		String user_id = param.getStr("userId");
		ObjectNode moduleNode = ObjectManager.getObject(objectId);
		if (moduleNode != null) {
			String systemId = moduleNode.upTo(0).getId();
			// Clears only this locale's column, so rows and other locales remain; a missing object
			// uses system id "0".
			conPlat.exec("update $[plat].i18n_index set " + locale
					+ " = null where object_id=?  and object_type=?",
					new String[] { objectId,objectType }, conPlat, systemId,
					user_id);
		} else {
			conPlat.exec("update $[plat].i18n_index set " + locale
					+ " = null where object_id=?  and object_type=?",
					new String[] { objectId,objectType }, conPlat, "0",
					user_id);
		}
		reload(param);
	}

	@Override
	public I18nDict[] findAllDictionary(String locale) {
		// Returns only this dictionary and ignores the locale argument.
		return new I18nDict[] { this };
	}

	@Override
	public void removeAllDictionary(Param param, String locale) {
		Connection conPlat = param.getConnection("plat");
		// The user id comes from the session in the lanbeza parameter, not from userId as in
		// create and destroy.
		Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
		HttpSession hs = lanbeza.getSession();
		String user_id = hs.uid;
		ObjectNode moduleNode = ObjectManager.getObject(objectId);
		String systemId = moduleNode.upTo(0).getId();
		// Deletes whole rows, which removes every locale's translation for this object and type.
		conPlat.exec("delete from $[plat].i18n_index where object_id=? and object_type=?",
				new String[] { objectId,objectType }, conPlat, systemId,
				user_id);
		reload(param);
	}

	public void update(Param param, Map<String, String> map) {
		// Loading first gives copyTo the current table to start from.
		load(param);
		HashMap<String, String> idx = new HashMap<String, String>();
		Connection conPlat = param.getConnection("plat");
		// idx starts from the loaded table; keys it lacks, or whose row is missing, are inserted.
		copyTo(idx);
		Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
		HttpSession hs = lanbeza.getSession();
		String user_id = hs.uid;
		ObjectNode moduleNode = ObjectManager.getObject(objectId);
		String systemId = moduleNode.upTo(0).getId();
		for (Map.Entry<String, String> e : map.entrySet()) {
			String value = e.getValue();
			String k = e.getKey();
			// A null value deletes the key's rows for this object under any object type.
			if (value == null) {
				idx.remove(k);
				conPlat.exec("delete from $[plat].i18n_index where object_id=? and index_key=?",
						new String[] { objectId, k }, conPlat, systemId,
						user_id);
			} else {
				if (!idx.containsKey(k)) {
					idx.put(k, value);
					conPlat.exec("insert into $[plat].i18n_index(object_id,index_key,"
							+ locale
							+ ",object_type)values(?,?,?,?)", new String[] {
							objectId, k, value,objectType }, conPlat, systemId, user_id);
				} else {
					// A value equal to the current one causes no write.
					if (!idx.get(k).equals(value)) {
						idx.put(k, value);
						String[] existing = conPlat
								.getRow("select index_key from $[plat].i18n_index where object_id=? and object_type=? and index_key=?",
										new String[] { objectId, objectType, k });
						if (existing != null && existing.length > 0) {
							conPlat.exec("update $[plat].i18n_index set " + locale
									+ "=? where index_key=? and object_id=? and object_type=?",
									new String[] { value, k, objectId,objectType }, conPlat,
									systemId, user_id);
						} else {
							conPlat.exec("insert into $[plat].i18n_index(object_id,index_key,"
									+ locale
									+ ",object_type)values(?,?,?,?)", new String[] {
									objectId, k, value,objectType }, conPlat, systemId, user_id);
						}
					}
				}
			}
		}
		// referenceTable is replaced after reload, so it ends as [key, value] rows from idx. With
		// idx {Save=Sauver, Old=x} and map {Save=Enregistrer, Old=null}, Save is updated, Old is
		// deleted, and the table ends as one row [Save, Enregistrer].
		reload(param);
		String[][] r = new String[idx.size()][2];
		int i = 0;
		for (Map.Entry<String, String> e : idx.entrySet()) {
			r[i][0] = e.getKey();
			r[i][1] = e.getValue();
			i++;
		}
		referenceTable = r;
	}
}

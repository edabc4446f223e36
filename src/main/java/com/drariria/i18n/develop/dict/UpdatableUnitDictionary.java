/*
 * Dictionary for a single unit group: the id after the first colon in the name is both the
 * object_id in i18n_index and the group id. load reads the i18n_index rows for that id and labels
 * each one with the group name, while getTranslatable lists the name of each unit in the group.
 */
package com.drariria.i18n.develop.dict;

import com.drariria.Connection;
import com.drariria.ui.core.utils.Param;
import com.drariria.unit.Unit;
import com.drariria.unit.UnitFactory;
import com.drariria.unit.UnitGroup;
import com.drariria.util.Log;

public class UpdatableUnitDictionary extends UpdatableSubTableDictionary {

	public UpdatableUnitDictionary(String locale, String name) {
		super(locale, name);
		this.objectType = "6";
		// For the name "unit:42" the id becomes "42"; a name without a colon is used whole, since
		// indexOf returns -1.
		objectId = name.substring(name.indexOf(":")+ 1, name.length());
	}

	@Override
	public void load(Param param) {
		if(this.loaded) {
			return;
		}
		try {
			Connection con = param.getConnection("plat");
			String[] unitOption = con.getRow("select name from $[plat].unit_group where id=?",new String[] {objectId});
			// This query filters by object_id only, not by objectType.
			this.referenceTable = con.get(
					"select index_key,"+this.locale+",object_id,'' from $[plat].i18n_index where object_id=?",
					new String[] {objectId});
			for (String[] r : this.referenceTable) {
				// Every row gets the same group name; if no group row is found, the exception is
				// caught and loaded stays false.
				r[3] = unitOption[0];
			}
			this.loaded = true;
		} catch(Exception e) {
			e.printStackTrace();
			Log.error("国际化字典载入错误。");
		}
	}

	@Override
	public String[][] getTranslatable(Param param) {
		Connection conPlat = param.getConnection("plat");
		String[] dictOption = conPlat.getRow("select name from $[plat].unit_group where id=?", new String[]{objectId});
		//将该单位组所有的单位取出来，填入到字典
		UnitGroup ug = UnitFactory.getInstance().getGroup(conPlat,objectId);
		Unit[] r = ug.getUnits();
		String[][] result = new String[r.length][3];
		// Each unit yields [group id, unit name, group name], matching the [context, text, title]
		// layout.
		for(int i = 0; i < r.length; i ++){
			result[i][0] = objectId;
			result[i][1] = r[i].getName();
			result[i][2] = dictOption[0];
		}
		return result;
	}


}

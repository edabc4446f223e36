/*
 * Builds the list columns of a kanban view from its ctrl_kanban row and writes the store fields
 * and card template settings into fixed. The row's list_col names table columns; each becomes a
 * ListColumn titled from table metadata, is tied to a matching foreign key where one exists, and
 * is added to the fields JSON after a leading pmk string field. The template, optional click
 * target, mini width and read-only flag are then joined into fixed.
 */
package com.drariria.ui.core.kanban;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.Constraint;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.list.AbstractList;
import com.drariria.ui.core.list.ListColumn;
import com.drariria.ui.core.list.ModelField;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.Param;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;

import java.util.ArrayList;

public abstract class AbstractKanban extends AbstractList {

	private static final long serialVersionUID = 1L;

	public AbstractKanban(String objectId) {
		super(objectId);
	}
    
    /**
     * 按看板配置构建列表字段，并把 fields、tpl、columnWidth、readOnly 写入 fixed。
     * 
     * @param param
     *        Param
     * @param conPlat
     *        Connection
     * @param fixed
     *        JSONPart
     * @return ListColumn[]
     */
	@Override
	protected ListColumn[] mkColumns(Param param, Connection conPlat, JSONPart fixed) throws Err {
		ListColumn[] columns = null;

        ArrayList<ListColumn> columnsList = new ArrayList<ListColumn>();
		MetaTable mt = MetaFactory.getObject(tableId);
		// 获取控制中的字段系统
        String[] rs = conPlat.getRow("select template,target_type,target,target_id,target_task,list_col,sort_col,export_col,mini_width,read_only,win_percent,is_modal from $[plat].ctrl_kanban where object_id=? ", new String[]{objectId});
		if (rs != null) {
            String cols[] = rs[5].split(",");
            for (int i = 0; i < cols.length; i++) {
                String columnComboId = new StringBuilder(20).append(tableId).append(MetaFactory.idDelimiter).append(cols[i]).toString();
                // Falls back to the raw column id as the title when the metadata has no such
                // column.
                String title = mt.getColumn(cols[i]) == null ? cols[i] : mt.getColumn(cols[i]).getLname();
                columnsList.add(new ListColumn(columnComboId, i, "", 100, title));
            }
		}
		columns = new ListColumn[columnsList.size()];
		columnsList.toArray(columns);

		// 初始化字段属性
		Constraint[] fks = mt.getForeignKeyAndReference();
		for (ListColumn c : columns) {
			try {
				Constraint cfk = null;
				// If several keys match, the last one found is used.
				for (Constraint fc : fks) {
					if (fc.getColumnId() == c.getId()) {
						cfk = fc;
					}
				}
				// With no matching key cfk is null and the resulting NullPointerException is
				// caught; the column is kept plainly unless the metadata no longer holds it, which
				// raises the error below.
				c.setCombineState(cfk.getLinkTable(), cfk.getConstraintName(), true);
			} catch (NullPointerException e) {
				if (MetaFactory.getColumn(c.getCombineId()) == null) {
					throw new Err(Err.DEFINED_ERROR, "列表界面所引用的原始表的列已被删除，请重新设置列表界面。",
							"<ol><li>1、返回应用管理->模块管理，找到当前模块。</li><li>2、点击设置列表界面，记住当前设置，然后点击重置</li><li>3、重新设置列表界面后保存即可。</li></ol>");
				}
			}
		}

		// fields的json串
		StringBuilder fields = new StringBuilder();
		// When no ctrl_kanban row exists, columns is empty and the fields array holds only pmk.
		fields.append("[{\"name\":\"pmk\",\"type\":\"string\"}");
		ModelField lmf = new ModelField(fields);
		try {
			for (ListColumn c : columns) {
				fields.append(",");
				lmf.appendField(param, c);
			}
		} catch (Exception e) {
			throw Err.parse(e);
		}
		fields.append("]");
		fixed.append("fields", fields.toString());
		
		if (rs != null) {
			try {
				JSONObject js = new JSONObject();
				js.put("content", rs[0]);
				// A target is encoded only when target_type is set; the window size defaults to
				// 100 and modal to true, and once is_modal is filled only the exact text "true"
				// keeps it modal.
				if (!rs[1].equals("")) {
					int winSize = 100;
					boolean isModel = true;
					if (!rs[10].equals("")) {
						winSize = Integer.parseInt(rs[10]);
					}
					if (!rs[11].equals("")) {
						isModel = rs[11].equals("true");
					}
					js.put("target", CoreUtils.targetEncode(conPlat, rs[1], rs[3].split(","), rs[2], rs[4], winSize, isModel));
				}
				fixed.join("tpl", js);
				fixed.join("columnWidth", rs[8]);
				fixed.join("readOnly", rs[9]);
			} catch (Exception e) {
				throw Err.parse(e);
			}
		}
		return columns;
	}
}

/*
 * Deletes one row of the module's table and removes the attachment files that the row's link
 * columns point to. The constructor copies the table id from the AbstractInput, which also caches
 * the generated delete SQL for this operation. delete collects the file paths with getLinkFiles,
 * then runs the delete statement with the primary-key values taken from the "data" parameter, and
 * finally removes the files with deleteLinkFile.
 */
package com.drariria.ui.core.input;

import java.util.ArrayList;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.Column;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.ui.core.utils.Param;
import com.evdedex.core.KingleSystem;

import de.schlichtherle.io.File;

/**
 * 通用输入模块 
 *
 */
public class AbstractDelete implements InputOperation {

	protected AbstractInput ai = null;

	public AbstractDelete(AbstractInput ai) {
		this.ai = ai;
		init();
	}

	protected void init() {
		this.setTableId(ai.getTableId());
	}

	private String tableId = "-1";

	public String getTableId() {
		return this.tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	
	/**
	 * 删除
	 * @param param
	 * @throws Err
	 */
	public void delete(Param param) throws Err {
		// Linked file paths are read before the row delete, because the select that finds them
		// needs the row still present; the files are removed only after the delete has run.
		ArrayList<File> linkFiles = getLinkFiles(param);
		Connection conLocal = param.getConnection("local");
		String data = param.getString("data");
		// The split values are stored under "pmkValue" before the SQL is built, and the same
		// values are bound to the statement, so their order must match the key order in the where
		// clause.
		param.put("pmkValue", data.split(NavgatorHandler.dataIdSeprator));
		conLocal.exec(getDelDataSql(param), data.split(NavgatorHandler.dataIdSeprator));
		this.deleteLinkFile(linkFiles);
	}

	/**
	 * 取得删除选中的单条语句
	 * @param param
	 * @return
	 */
	protected String getDelDataSql(Param param) {
		// The SQL is cached on the AbstractInput and built only on the first call, so later calls
		// reuse the same where clause whatever their param holds.
		String sql = ai.getDelDataSql(this);
		if (sql == null) {
			StringBuilder PkString = new StringBuilder(200);
			MetaTable mt = MetaFactory.getObject(this.tableId);
			PkString.append("delete from ").append(mt.getName());
			PkString.append(CoreUtils.getSqlWhere(param, mt, true));
			sql = PkString.toString();
			ai.setDelDataSql(this, sql);
		}
		return sql;
	}

	/**
	 * 删除链接文件
	 * @param linkFiles
	 */
	protected void deleteLinkFile(ArrayList<File> linkFiles) {
		// Paths with no file are skipped, and the result of delete is ignored, so a file that
		// cannot be removed raises no error.
		for (File linkFile : linkFiles) {
			if (linkFile.exists())
				linkFile.delete();
		}
	}

	/**
	 * 取得待删除数据所联接的附件
	 * @param param
	 */
	private ArrayList<File> getLinkFiles(Param param) {
		ArrayList<File> linkFiles = new ArrayList<File>();
		String rootPath = (String) KingleSystem.getProperty("data_path");
		MetaTable mt = MetaFactory.getObject(this.tableId);
		String colString = "";
		// Only ThumbNailLink and FileLink columns hold file paths; each name gets a leading comma,
		// e.g. two columns give ",thumb,file", and substring(1) drops the first comma.
		for (Column ic : mt.getColumnArray()) {
			if (ic.getSpecialSet() == SpecialSet.ThumbNailLink || ic.getSpecialSet() == SpecialSet.FileLink)
				colString += "," + ic.getPname();
		}
		// A table with no link columns returns the empty list without querying.
		if (colString.equals(""))
			return linkFiles;

		StringBuilder SelectString = new StringBuilder(200);

		SelectString.append("select ").append(colString.substring(1)).append(" from ").append(mt.getName());
		SelectString.append(CoreUtils.getSqlWhere(param, mt, true));

		String sql = SelectString.toString();
		String data = param.getString("data");

		Connection conLocal = param.getConnection("local");// TODO 正确的链接识别
		String[] links = conLocal.getRow(sql, data.split(NavgatorHandler.dataIdSeprator));
		for (int i = 0; i < links.length; i++) {
			// Each stored value is appended directly to the data_path root, e.g. root "/data/" and
			// value "img/a.jpg" give "/data/img/a.jpg".
			linkFiles.add(new File(rootPath + links[i]));
		}
		return linkFiles;
	}

}

/*
 * Describes a child table shown inside a main-table form and serves its model, data, defaults,
 * saving and deleting. createInputColumns builds the columns from control definitions and marks
 * those that hold a foreign key to mainTableId through referenceTo. It keeps the unmarked ones as
 * subCols, so subCols is null until it has run. The sameLevel value selects the mode: "true"
 * renders a form, "false" or "open" renders a grid, and "attach" treats the data as files in a
 * directory folder. Reading is delegated to SubGet, saving to SubSave, and deletion is done here
 * against the local connection or the file list.
 */
package com.drariria.ui.core.linkinput;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.Constraint;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.i18n.Translator;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.input.AbstractModel;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.CtrlType;
import com.drariria.ui.core.utils.Param;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.util.json.JSONValue;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.system.Sys;
import com.drariria.workbench.system.SysDir;
import com.drariria.workbench.system.SysFactory;
import com.calveza.file.FileItem;
import com.calveza.file.FileList;
import com.calveza.file.FileListFactory;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用法同lnputForm, 区别就是这里是用来显示关联表数据的
 */
public class SubInput extends AbstractInput {

	private static final long serialVersionUID = 1L;

	/**
	 * Cached on the first SQL delete as "delete from <table> where " and reused as the prefix of
	 * later statements.
	 */
	public String deleteSql = null;

	/**
	 * Foreign keys of this table that point to this table id are the links used to set
	 * referenceTo.
	 */
	public String mainTableId = "-1";

	public int index = 0;

	public String title = null;// 标题

	/**
	 * Compared against "true", "false", "open" and "attach" to choose rendering, reading and
	 * deleting behaviour.
	 */
	public String sameLevel = "false";// 是否主表同级渲染

	public boolean notNull = false;// 是否非空

	public String renderType = "1";

	public String ctrlId = "";

	public int height = 40;

	public boolean collapsible = false;

	public boolean collapsed = false;

	/**
	 * The widget fields are only copied into the model JSON by createInputModel.
	 */
	public String widgetId = "";
	public int widgetWidth = 500;
	public int widgetHeight = 400;
	public String widgetType = "";
	/**
	 * Used only in "attach" mode to find the system directory whose type decides how the folder id
	 * is built.
	 */
	public String dirId = "";

	/**
	 * Columns with no link to the main table; set by createInputColumns and read by SubGet and
	 * createInputModel.
	 */
	public SubColumn[] subCols = null;

	/**
	 * Only stores the configuration, including the inherited lname and tableId; columns and model
	 * are built later.
	 */
	public SubInput(String objectId, String tableId, String title, String lname,
			String mainTableId, int index, String sameLevel, String renderType,
			boolean notNull, boolean collapsible, boolean collapsed,
			int height, String ctrlId, String widgetId, String widgetType,
			String dirId, int widgetWidth, int widgetHeight) throws Err {
		super(objectId);
		this.title = title;
		this.lname = lname;
		this.tableId = tableId;
		this.mainTableId = mainTableId;
		this.index = index;
		this.sameLevel = sameLevel;
		this.notNull = notNull;
		this.renderType = renderType;
		this.ctrlId = ctrlId;
		this.collapsible = collapsible;
		this.collapsed = collapsed;
		this.height = height;
		this.widgetId = widgetId;
		this.widgetWidth = widgetWidth;
		this.widgetHeight = widgetHeight;
		this.widgetType = widgetType;
		this.dirId = dirId;
	}

	/**
	 * In SQL mode mainPmk maps a main key column id to its value. Only the first column whose
	 * referenceTo is in that map becomes a condition, because the loop breaks after one match, so
	 * " and " is never appended.
	 */
	@Override
	public void delete(Param param) throws Err {
		if (!sameLevel.equals("attach")) {
			Connection conLocal = param.getConnection("local");
			// sql : delete from tableName where
			if (deleteSql == null) {
				StringBuilder dsql = new StringBuilder(40);
				dsql.append("delete from ")
						.append(MetaFactory.getObject(tableId).getName())
						.append(" where ");
				deleteSql = dsql.toString();
			}
			StringBuilder sql = new StringBuilder(deleteSql);
			boolean needAnd = false;
			SubColumn lcc = null;
			// 如果关联字段 不是一行, 关联字段如果多于1行 只取第一个.
			@SuppressWarnings("unchecked")
			HashMap<Integer, String> mainPmk = (HashMap<Integer, String>) param
					.get("mainPmk");
			for (InputColumn im : getColumns()) {
				lcc = (SubColumn) im;
				if (mainPmk.containsKey(lcc.getReferenceTo())) {
					if (!needAnd) {
						needAnd = true;
					} else {
						sql.append(" and ");
					}
					CoreUtils.appendWhere(sql, lcc,
							mainPmk.get(lcc.getReferenceTo()));
					break;
				}
			}
			conLocal.exec(sql.toString());
		} else {
			// Attachment deletion happens only when _method is "DELETE". Files whose data id
			// equals param "data" are deleted from the folder, and then FF.remove is called with
			// the folder id.
			if (param.getStr("_method").equals("DELETE")) {
				String dataId = param.getStr("data");
				String folderId = param.getStr("exportData");
				Connection conPlat = param.getConnection("plat");
				FileListFactory FF = FileListFactory.getInstance();
				String sysId = ObjectManager.getObject(getObjectId())
						.upTo(0).getId();
				Sys sys = SysFactory.getInstance().getSys(conPlat, sysId);
				SysDir sysRoot = sys.getRootDir();
				String dirId = this.dirId;
				SysDir sysDir = sysRoot.getChildById(dirId);
				SysDir parentDir = sysDir.getParentDir();
				if (sysDir.getDirType() == 3) {
					folderId = param.getStr("exportData");
				} else {
					folderId = param.getStr("dataId");
				}

				// The folder id is built the same way as in SubGet.getData, so "E1" under a type-3
				// parent "P" and directory "D" gives "E1;P;D".
				if (sysDir.getDirType() == 3) {
					if (parentDir.getDirType() == 3) {
						folderId = folderId + ";" + parentDir.getDirId() + ";"
								+ sysDir.getDirId();
					} else {
						folderId = folderId + ";" + sysDir.getDirId();
					}
				}
				FileList fileList = FF.getFileList(folderId);
				ArrayList<FileItem> fileArray = fileList.getFileArrayList();
				for (FileItem uf : fileArray) {
					// 按数据ID匹配要删除的文件
					if (uf.getDataId().equals(dataId)) {
						uf.delete();
					}
				}
				FF.remove(folderId);
			}
		}
	}

	public String getDirId() {
		return dirId;
	}

	public void setDirId(String dirId) {
		this.dirId = dirId;
	}

	/**
	 * Both upload and getAttach return an empty part for this input.
	 */
	@Override
	public JSONPart upload(Param param) throws Err {
		return new JSONPart();
	}

	@Override
	public JSONPart getAttach(Param param) throws Err {
		return new JSONPart();
	}

	@Override
	public JSONPart getModel(Param param) {
		return model;
	}

	/**
	 * 保存子表信息
	 */
	@Override
	public void save(Param param) throws Err {
		SubSave ps = null;
		try {
			ps = new SubSave(param, this);
		} catch (JSONException e) {
			throw new Err(Err.CODE_ERROR, e.getMessage());
		}
		ps.save(param);
	}

	/**
	 * 获取必要内容 <br>
	 * pmkValue:主表主键SQL查询条件
	 */
	@Override
	public JSONPart getData(Param param) throws Err {
		SubGet ag = new SubGet(this);
		param.put("result", new JSONArray());
		return ag.getData(param);
	}

	protected String getFileSql() {
		return fileSql;
	}

	@Override
	protected String[][] getFieldsetDefine(Param param, Connection conPlat) {
		String[][] rs = conPlat
				.get("select  ctrl_id, fieldset_name, seq, collapsed, collapsible, wrap "
						+ "from $[plat].ctrl_fieldset "
						+ " where object_id=? and tab_id=?  order by seq",
						new String[] { objectId, ctrlId }, 0);
		return rs;
	}

	@Override
	protected InputColumn[] createInputColumns(Param param, Connection conPlat,
			String[][] cols) throws Err {
		HashMap<Integer, InputColumn> cs = new HashMap<Integer, InputColumn>(
				cols.length);
		Constraint[] fks = MetaFactory.getObject(tableId)
				.getForeignKeyAndReference();
		ArrayList<SubColumn> al = new ArrayList<SubColumn>();
		SubColumn lc = null;

		MetaTable mt = MetaFactory.getObject(tableId);
		DbLink = mt.getDblink();
		MetaColumn mc = null;
		for (int i = 0; i < cols.length; i++) {
			String columnComboId = new StringBuilder(20).append(tableId)
					.append(MetaFactory.idDelimiter).append(cols[i][0])
					.toString();
			mc = MetaFactory.getColumn(columnComboId);

			CtrlType ct = CtrlType.parseCtrlType(cols[i][1]);
			// FCKEditor 和 Report 控件不作为子表字段
			if (ct == CtrlType.FCKEditor || ct == CtrlType.Report) {
				continue;
			}
			lc = new SubColumn(columnComboId,
					ct,// 控件类型
					cols[i][2],// 字段类型
					getInt(cols[i][3], 200),// 预设宽度
					cols[i][4].equals("true"),// 是否新增一行
					getString(cols[i][5], " -999"),
					cols[i][6].equals("true"),// 隐藏字段
					cols[i][7].equals("true")// 只读字段
					, cols[i][8], cols[i][9], cols[i][10],
					getString(cols[i][11], "-999"),
					cols[i][12], cols[i][13],
					getString(cols[i][14], "-999"),// widgetId
					cols[i][15], cols[i][16], cols[i][17], cols[i][18],
					cols[i][19], cols[i][20]);
			CoreUtils.isCombinedData(conPlat, lc, fks);
			cs.put(lc.getId(), lc);
		}
		InputColumn icc = null;
		// A constraint from this table's column 12 to main-table column 5 gives column 12
		// referenceTo 5. SubGet.createSqlWhere and delete rely on that link.
		for (Constraint c : mt.getForeignKeyAndReference()) {
			if (c.getLinkTable().equals(mainTableId)) {
				icc = cs.get(c.getColumnId());
				if (icc != null) {
					((SubColumn) icc).setReferenceTo(c.getLinkColumn());
				}
			}
		}
		InputColumn[] mcs = new InputColumn[cs.size()];
		// 按定义顺序放入, 跳过已排除的控件
		int n = 0;
		for (int i = 0; i < cols.length; i++) {
			// The lookup assumes a column's id equals the number in cols[i][0].
			InputColumn ic = cs.get(Integer.parseInt(cols[i][0]));
			// The n bound matters when cols repeats an id: ids [3,4,3] give a map of size 2, so
			// the second 3 is skipped instead of overflowing mcs.
			if (ic != null && n < mcs.length) {
				mcs[n++] = ic;
			}
		}
		SubColumn lcc = null;
		for (InputColumn m : mcs) {
			lcc = (SubColumn) m;
			// A negative referenceTo means no foreign key to the main table was found, so the
			// column is shown and edited as a sub column.
			if (lcc.getReferenceTo() < 0) {
				al.add(lcc);
			}
		}
		this.subCols = al.toArray(new SubColumn[al.size()]);
		return mcs;
	}

	@Override
	public JSONPart getDefault(Param param) throws Err {
		if (sameLevel.equals("attach")) {
			String pageType = param.getStr("pageType");
			if (pageType.equals("new")) {
				String userId = param.getString("userId");
				String objectId = param.getString("objectId", "-1");
				FileListFactory FF = FileListFactory.getInstance();
				FF.getFileManager().deleteFileInFolder(objectId, userId);
			}
		}
		SubGet ag = new SubGet(this);
		param.put("result", new JSONObject());
		return ag.getDefault(param, getColumns());
	}

	public SubColumn[] getSubCols() {
		return subCols;
	}

	public String getMainTableId() {
		return mainTableId;
	}

	@Override
	public String getTableId() {
		return tableId;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String isSameLevel() {
		return sameLevel;
	}

	public void setSameLevel(String sameLevel) {
		this.sameLevel = sameLevel;
	}

	public String getRenderType() {
		return this.renderType;
	}

	public void setRenderType(String renderType) {
		this.renderType = renderType;
	}

	public void setMainTableId(String mainTableId) {
		this.mainTableId = mainTableId;
	}

	public int getHeight() {
		return this.height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean isCollapsible() {
		return this.collapsible;
	}

	public void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
	}

	public boolean isCollapsed() {
		return this.collapsed;
	}

	public void setCollapsed(boolean collapsed) {
		this.collapsed = collapsed;
	}

	@Override
	public void createInputModel(Param param, Connection conPlat) throws Err {
		AbstractModel pm = new SubModelGrid(this, conPlat);
		// add model
		JSONPart jp = new JSONPart();
		jp.join("tabId", tableId);
		jp.join("title", getTitle());
		jp.join("sameLevel", sameLevel);
		jp.join("notNull", notNull);
		jp.join("renderType", getRenderType());
		jp.join("collapsible", this.collapsible);
		jp.join("collapsed", this.collapsed);
		jp.join("height", this.height);
		jp.join("widgetId", this.widgetId);
		jp.join("widgetWidth", this.widgetWidth);
		jp.join("widgetHeight", this.widgetHeight);
		jp.join("widgetType", this.widgetType);
		if (sameLevel.equals("true")) {
			jp.join("formModel", pm.getModel(param));
			jp.join("subImports", pm.getLibString());
			hasFileUpload = pm.hasFileUpload();
			if (hasFileUpload) {
				jp.join("fileUpload", true);
			}
		} else if (sameLevel.equals("false") || sameLevel.equals("open")) {
			jp.join("cm", pm.getModel(param));

			StringBuilder fixed = new StringBuilder();
			fixed.append('[');
			for (int i = 0; i < this.subCols.length; i++) {
				// A length above 1 means an entry follows '[', so the comma goes before every name
				// but the first; names a and b give ['a','b'].
				if (fixed.length() > 1) {
					fixed.append(",");
				}
				fixed.append("'").append(this.subCols[i].getPname()).append("'");
			}
			jp.join("fields", new JSONValue(fixed.append(']')));
			jp.join("subImports", pm.getLibString());
		}
		JSONArray formEvent = pm.getFormEvent();
		if (formEvent != null) {
			jp.join("tabEvent", formEvent);
		}
		this.model = jp;
		this.hasFileUpload = pm.hasFileUpload();
	}

	@Override
	public JSONPart localize(Param param, Translator t, JSONPart json) {
		JSONPart p = super.localize(param, t, json);
		p.join(title, t.trans(title));
		return p;
	}

}

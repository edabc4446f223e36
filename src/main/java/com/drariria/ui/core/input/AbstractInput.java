/*
 * Builds and serves an input module: it loads column rows from the platform's ctrl_input table and
 * fieldset rows from ctrl_fieldset, turns them into InputColumn and FieldSet objects, and builds a
 * JSON model through ModelForm that is cached on the object. initialize does the loading and then
 * builds the model, and both steps query by tableId and read its table metadata, so setTableId
 * must run first. getModel hands out a copy of the cached model with the current user's buttons
 * added. Save, update, read, default and delete requests go to InputSave, AbstractGet and
 * AbstractDelete, which receive this object and read back the columns and the SQL strings stored
 * through the setters.
 */
package com.drariria.ui.core.input;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.Constraint;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.i18n.Translator;
import com.drariria.ui.core.ButtonFactory;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.CtrlType;
import com.drariria.ui.core.utils.HelpTemplateGeneration;
import com.drariria.ui.core.utils.HelpTemplateGenerator;
import com.drariria.ui.core.utils.Param;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.util.json.JSONValue;

import java.util.ArrayList;

/**
 * 录入模块的基类
 * <p>
 * 负责装载录入界面的列定义和区域定义、生成录入模板，并完成数据的保存、更新、查询和删除<br>
 */

public abstract class AbstractInput implements Input,HelpTemplateGeneration {
	private static final long serialVersionUID = 1L;
	/** 模块ID */
	protected String objectId;

	/** 主表ID */
	protected String tableId;

	/** 生成的模块模板 */
	public JSONPart model = null;

	/**
	 * Module name; setTableId puts it into its error message, so it should be assigned before that
	 * call.
	 */
	public String lname;
	public String title;
	protected boolean hasFileUpload;
	protected boolean useGetLarge;

	/** 功能页面的查询SQL */
	protected String sqlGet = null;

	// 删除语句
	protected String delDataSql = null;

	// 保存记录的SQL。各个成分在数组中按照先后顺序排好
	protected String insertDataSql = null;
	/**
	 * Stored together with insertDataSql by setInsertDataSql, so the two stay in step.
	 */
	public String[] insertDataSequence;
	public String fileSql;
	// 关联表的数据库链接
	protected String DbLink = null;
	/**
	 * Stays null until initialize succeeds; getDefault, getPrimaryKeyColumns and localize all walk
	 * this array.
	 */
	private InputColumn[] columns;
	private FieldSet[]  fieldSets;
    
	 
	public FieldSet[] getFieldSets() {
		return fieldSets;
	}

	
	public void setFieldSets(FieldSet[] fieldSets) {
		this.fieldSets = fieldSets;
	}

	/**
	 * 录入模板的构造函数
	 */

	protected AbstractInput(String objectId) throws Err{
		this.objectId = objectId;
	}
	
	/**
	 * 创建录入模板
	 * @param param
	 * @param conPlat
	 * @throws Err
	 */
	protected void  createInputModel(Param param, Connection conPlat)  throws Err{
		// ModelForm receives this object, so the columns and fieldSets must already be loaded when
		// it is built.
		AbstractModel pm = new ModelForm(this,conPlat);	
		JSONPart model=new JSONPart("model", pm.getModel(param).toString());
		model.join("imports",pm.getLibString());
		JSONArray formEvent=pm.getFormEvent();
		if(formEvent!=null){
			model.join("formEvent",formEvent);
		}
		// The upload flag is kept on the object as well as in the model, so hasFileUpload()
		// reports the same answer later.
		hasFileUpload =pm.hasFileUpload();
		if(hasFileUpload){
			model.join("fileUpload",true);
		}
		if(HelpTemplateGenerator.isExist(objectId, conPlat)){
			model.join("showHelpButton", true);
		}
		// The charset comparison ignores case, so "utf-8" also turns on verifyUnicode; setTableId
		// has already rejected a missing table.
		if(MetaFactory.getObject(tableId).getCharset().equalsIgnoreCase("UTF-8")){
			model.join("verifyUnicode", true);
		}
		// The field is assigned only after every step succeeds, so an exception above leaves the
		// previous model in place.
		this.model=model;
	}
	

	/**
	 * 设置关联的表ID
	 * @param tableId
	 * @throws Err 
	 */
	protected void  setTableId(String tableId) throws Err {
		// tableId is stored before the existence check, so it stays set even when the Err below is
		// thrown.
		this.tableId=tableId;
		MetaTable mt = MetaFactory.getObject(tableId);
		if (mt == null) {
			throw new Err(Err.DEFINED_ERROR,"模块{0}所关联的表(id:{1})被删除或不存在", new String[] {lname, tableId},
					"<ol><li>1、返回应用管理->数据库管理。</li><li>2、根据提示中的ID（{1}）搜索关联表</li><li>3、视具体情况选择重建关联表或重新绑定其它表。</li></ol>");
		}
		DbLink=mt.getDblink();

	}
	// ########################################################################################################
	//
	// 下面是对指定模块的操作
	//
	// ########################################################################################################
	@Override
	public JSONPart getModel(Param param) throws Err {// 得到录入模板
		// Works on a copy so that the user-specific buttonArray is never written into the cached
		// model used by other calls.
		JSONPart ret = model.copy();
		String userId = param.getString("userId");
		Connection conPlat = param.getConnection("plat");
		JSONValue jval = ButtonFactory.getJson(conPlat,objectId,userId);
		if(jval!=null){
			ret.join("buttonArray", jval);
		}
		return ret;
	}

	@Override
	public void save(Param param) throws Err {// 保存操作
		// A new InputSave is created for each call, so no save state carries over between
		// requests.
		AbstractSave ps=new InputSave(this,param);
		ps.save(param);
	}

	@Override
	public void update(Param param) throws Err {// 更新操作
		AbstractSave ps=new InputSave(this,param);
		ps.update(param);
	}

	// 文件上传
	@Override
	public JSONPart upload(Param param) throws Err {
		return new JSONPart();
	}

	// 得到附件
	@Override
	public JSONPart getAttach(Param param) throws Err {
		return new JSONPart();
	}

	@Override
	public JSONPart getData(Param param) throws Err {
		AbstractGet ag = new AbstractGet(this);
		// getData always replaces "result" with a new object, while getDefault below keeps one the
		// caller already put there.
		param.put("result", new JSONObject());
	    return ag.getData(param);
	}
	
	@Override
	public JSONPart getDefault(Param param) throws Err {
		AbstractGet ag = new AbstractGet(this);
		if(!param.containsKey("result"))
		    param.put("result", new JSONObject());
		return ag.getDefault(param,columns);
	}
	

	@Override
	public void delete(Param param) throws Err {
		AbstractDelete ad = new AbstractDelete(this);
		ad.delete(param);
	}


	// ########################################################################################################
	//
	// 下面的方法被初始化方法调用，用于装载ctrl_input等定义
	//
	// ########################################################################################################

	/**
	 * 装载该模块的列定义,
	 * <p>
	 * 这些数据都来自数据库，是结构化的数据,如果失败，抛出异常。
	 * @param param
	 * @param conPlat
	 * @throws Err
	 */
	protected  String[][] getColumnDefine(Param param, Connection conPlat) throws Err {
		// The order of the selected fields matters: createInputColumns reads them by position, for
		// example index 3 is width and index 19 is fieldset_id. row_index sets the column order.
		String[][] cols = conPlat.get("select tabitem_id, ctrl_type, max_length, width, wrap_flag, link_widget, hide_flag, readonly_flag, plus, title, annotation, query_id, query_column, min_length, textreport_id, regex, regextext,default_value,option_id,fieldset_id,extension from $[plat].ctrl_input where object_id=? and tab_id=?  order by row_index ",
				new String[]{objectId,tableId},0);
		// No column rows counts as a broken design, whereas an empty fieldset result is accepted.
		if(cols==null||cols.length==0){
			throw new Err(Err.DEFINED_ERROR,"未定制录入界面或定制数据错误，需要重新定制录入界面。","<ol><li>1、返回应用管理->模块设计。</li><li>2、找到并打开当前程序，点击设置录入界面按钮</li><li>3、在新出来的页面中点击重置按钮，再定制此模块录入界面</li></ol>");
		}
		return cols;
	}
	
	/**
	 * 装载该模块的区域定义,
	 * <p>
	 * 这些数据都来自数据库，是结构化的数据。
	 * @param param
	 * @param conPlat
	 */
	protected  String[][] getFieldsetDefine(Param param, Connection conPlat) {
		String[][] rs = conPlat.get("select  ctrl_id, fieldset_name, seq, collapsed, collapsible, wrap from $[plat].ctrl_fieldset  where object_id=? and tab_id=?  order by seq",
				new String[]{objectId,tableId},0);
		return rs;
	}
	/**
	 * 装载该模块的输入界面设计并生成录入模板,
	 * <p>
	 * 如果失败，抛出异常。         
	 * @param param
	 * @throws Err
	 */
	@Override
	public void initialize(Param param) throws Err {
		/* 装载输入界面设计 */
		Connection conPlat=param.getConnection("plat");
		String[][] cols =getColumnDefine(param,conPlat);
		String[][] rs = getFieldsetDefine(param, conPlat);
		try {
			// A non-numeric seq makes parseInt throw, and that lands in the generic catch below;
			// each flag is true only when the stored text is exactly "true".
			fieldSets = new FieldSet[rs.length];
			for (int i = 0; i < rs.length; i++) {
				fieldSets[i] = new FieldSet(rs[i][0], rs[i][1],
						Integer.parseInt(rs[i][2]), rs[i][3].equals("true"),
						rs[i][4].equals("true"), rs[i][5].equals("true"));
			}
			columns=createInputColumns(param, conPlat, cols);
		} catch (Err e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new Err(Err.DEFINED_ERROR,"未定制录入界面或定制数据错误，需要重新定制录入界面。","<ol><li>1、返回应用管理->模块设计。</li><li>2、找到并打开当前程序，点击设置录入界面按钮</li><li>3、在新出来的页面中点击重置按钮，再定制此模块录入界面</li></ol>");
		}
		// 生成对应的view
		createInputModel(param, conPlat);

	}

	/**
	 * 将定义转化为 InputColumn 对象
	 * @param param
	 * @param conPlat
	 * @param cols
	 * @throws Err
	 */
	protected InputColumn[] createInputColumns(Param param, Connection conPlat, String[][] cols) throws Err {
		InputColumn[] cs = new InputColumn[cols.length];
		Constraint[] fks =MetaFactory.getObject(tableId).getForeignKeyAndReference();
		for (int i = 0; i < cols.length; i++) {
			// The combined id is tableId, then MetaFactory.idDelimiter, then tabitem_id; tableId
			// "12" with item "7" gives "12", the delimiter, then "7".
			String columnComboId=new StringBuilder(20).append(tableId).append(MetaFactory.idDelimiter).append(cols[i][0]).toString();
			CtrlType ctrlType=CtrlType.parseCtrlType(cols[i][1]);
			// A blank or non-numeric width becomes 200, and a null or empty link_widget, query_id
			// or textreport_id becomes "-999".
			cs[i]=new InputColumn(columnComboId, ctrlType, cols[i][2], getInt(cols[i][3],200), cols[i][4].equals("true"),
					getString(cols[i][5],"-999"), cols[i][6].equals("true"), cols[i][7].equals("true"),
					 cols[i][8],cols[i][9], cols[i][10],getString(cols[i][11],"-999"), 
					 cols[i][12], cols[i][13],getString(cols[i][14],"-999"), 
					 cols[i][15], cols[i][16], cols[i][17],cols[i][18],cols[i][19],cols[i][20]);
			// The table's foreign keys are fetched once before the loop and passed with each
			// column.
			CoreUtils.isCombinedData(conPlat, cs[i], fks);
		}
		return cs;
	}

	/**
	 * Returns the default only for null or "": getString("", "-999") gives "-999", and
	 * getString("5", "-999") gives "5".
	 */
	protected String getString(String fieldValue,String defaultValue){
		if(fieldValue!=null&&!fieldValue.equals("")){
			defaultValue=fieldValue;
		}
		return defaultValue;
	}
	/**
	 * Any parse failure, including null, keeps the default: getInt("abc", 200) gives 200, and
	 * getInt("150", 200) gives 150.
	 */
	protected int getInt(String fieldValue,int defaultValue){
		try{
			defaultValue=Integer.parseInt(fieldValue);
		}catch(Exception e){			
		}
		return defaultValue;
	}

	@Override
	public String getLocalLink() {
		return DbLink;
	}

	public boolean hasFileUpload() {
		return hasFileUpload;
	}

	@Override
	public String getObjectId() {
		return objectId;
	}

	public String getTitle() {
		return title;
	}

	public String getTableId() {
		return tableId;
	}

	public InputColumn[] getColumns(InputOperation inputOperation) {
		return columns;
	}
	public InputColumn[] getColumns() {
		return columns;
	}
	
	/**
	 * Keeps the primary-key columns in definition order and returns an empty array when there are
	 * none; columns must already be loaded.
	 */
	public InputColumn[] getPrimaryKeyColumns() {
		ArrayList<InputColumn> pkList=new ArrayList<InputColumn>();
		for(int k=0;k<columns.length;k++){
			if(columns[k].isPrimaryKey()){
				pkList.add(columns[k]);
			}
		}
		InputColumn[] pkArray =new InputColumn[pkList.size()];
		pkList.toArray(pkArray);
		return pkArray;
	}
	

	public String getLname() {
		return lname;
	}

	public void setColumns(InputColumn[] cs) {
		this.columns = cs;
	}

	public String getSqlGet(InputOperation inputOperation) {
		return sqlGet;
	}

	public void setSqlGet(InputOperation inputOperation, String sqlGet) {
		this.sqlGet = sqlGet;
	}

	public String getInsertDataSql() {
		return insertDataSql;
	}

	public void setInsertDataSql(InputOperation inputOperation, String insertDataSql, String[] seq) {
		this.insertDataSql = insertDataSql;
		this.insertDataSequence = seq;
	}

	public String[] getInsertDataSequence(InputOperation inputOperation) {
		return insertDataSequence;
	}

	public String getDelDataSql(InputOperation inputOperation) {
		return delDataSql;
	}

	public void setDelDataSql(InputOperation inputOperation, String delDataSql) {
		this.delDataSql = delDataSql;
	}

	public boolean hasLargeField(InputOperation inputOperation) {
		return useGetLarge;
	}

	public void setUseGetLarge(InputOperation inputOperation, boolean useGetLarge) {
		this.useGetLarge = useGetLarge;
	}

	/**
	 * 国际化 用于需要根据模块进行国际化的形式
	 * @param param 参数
	 * @return JSONPart 
	 */
	@Override
	public JSONPart localize(Param param, Translator t, JSONPart json) {
		// Adds each column title, and each non-empty annotation, as a key mapped to its
		// translation.
		JSONPart p = CoreUtils.programLocalize(objectId,t , true, json);
		for (InputColumn ic : getColumns()) {
			p.join(ic.getTitle(),t.trans(ic.getTitle()));
			if (ic.getAnnotation().length() > 0)
				p.join(ic.getAnnotation(),t.trans(ic.getAnnotation()));
		}
		return p;
	}

	
	@Override
	public String generateHelpTemplate(Param param) {
		// The help template has two chapters, buttons first and then the field definitions.
		HelpTemplateGenerator htg=new HelpTemplateGenerator(objectId);
		Connection conPlat = param.getConnection("plat");
		htg.addChapter("功能按钮", htg.createButtonChapter(conPlat));
		htg.addChapter("字段定义", htg.createInputChapter(conPlat));
		
		return htg.buildTemplate();
	}

	@Override
	public void destroy(Param param) {
		// Removes only this module's entry, keyed by objectId, from the customize cache.
		CustomizeFactory.removeFromCache(objectId);		
	}

}

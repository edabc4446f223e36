/*
 * Serves a list module whose rows describe stored files: upload inserts a file record only when no
 * matching row already has that file name, download sends one file or zips several, and
 * downloadThumb sends a thumbnail. Each of these reads the table's column metadata and picks
 * columns by their special set. So the SELECT built by getSql or getThumbSql and the loops that
 * read its result must walk the columns in the same order. Records are addressed by primary key
 * values joined with NavgatorHandler.dataIdSeprator, and these are matched in order against the
 * WHERE built by createSqlWhere. mkColumns sets tableId from the platform list settings, and the
 * other methods read that tableId.
 */
package com.drariria.ui.core.fileview;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.Lanbeza;
import com.drariria.database.Column;
import com.drariria.database.Constraint;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.ui.core.list.AbstractList;
import com.drariria.ui.core.list.ListColumn;
import com.drariria.ui.core.list.ModelField;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.ui.core.utils.Param;
import com.drariria.unit.Unit;
import com.drariria.unit.UnitFactory;
import com.drariria.util.Files;
import com.drariria.util.Numbers;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.util.json.JSObjectValue;
import com.evdedex.EFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

public abstract class AbstractFileView extends AbstractList{
	private static final long serialVersionUID = 1L;
	
	/**
	 * These thumbnail and preview sizes stay at their defaults until mkColumns finds a
	 * ctrl_fileview row for the module and replaces them.
	 */
	int thumbWidth = 80;
	int thumbHeight = 60;
	int viewWidth = 90;
	int viewHeight = 90;

	/**
	 * getValueArray writes the insert statement here as a side effect, and upload runs it right
	 * after, so getValueArray must be called before the statement is used.
	 */
	String sql = "";
	/**
	 * Holds the column values for the record being uploaded, keyed by physical column name; upload
	 * resets it on each call and then replaces it with the AutomaticValue result.
	 */
	protected Param data;
	protected AbstractFileView(String objectId) {
		super(objectId);
	}
	
	/**
	 * 按文件名列计数，只有查询结果为0时才插入新记录
	 */
	public void upload(Param param) throws Err{		
		try {
			// The statement counts non-null file names among the rows that match the
			// AutomaticValue conditions; a result of 0 means no such file exists yet, so the row
			// is inserted.
			StringBuilder sqlBuilder = new StringBuilder(200);
			sqlBuilder.append("select ");
			MetaTable mt = MetaFactory.getObject(tableId);
			MetaColumn [] columns = mt.getColumnArray();
			data = new Param();
			for(MetaColumn c: columns){
				if(c.getSpecialSet()==SpecialSet.FileName){
					sqlBuilder.append("count(").append(c.getPname()).append(")");
				}
				// For a foreign key column, values passed from the navigating module are mapped
				// onto local columns. Each constraint that links to exportTab finds the linked
				// column there; when the export map has a value under that column's name, the
				// value is stored under the local column's name. If any of the three parameters is
				// missing, nothing is preset.
				if(c.hasForeignKey()){
					String importItem = param.getString("exportItem");
					String importData = param.getString("exportData");
					String importTab = param.getString("exportTab");
					if(importItem==null||importTab==null||importData==null){
						continue;
					}
					MetaTable imt = MetaFactory.getObject(importTab);
					HashMap<String,String> hm = NavgatorHandler.getExportMap(importItem,importData);
					Iterable<Constraint> ks = mt.getConstraints();
					int colId = 0;
					Column cl = null;
					for(Constraint cst:ks){
						if(cst.getLinkTable().equals(importTab)){
							cl = imt.getColumn(cst.getLinkColumn());
							if(cl!=null && hm.containsKey(cl.getPname())){
								colId = cst.getColumnId();
								data.put(mt.getColumn(colId).getPname(), hm.get(cl.getPname()));	
							}
						}
					}
				}
			}	
			// AutomaticValue starts from the preset foreign key values, and its WHERE builder,
			// parameters and result are read only after deal has seen every column.
			AutomaticValue AV = new AutomaticValue(data);
			AV.setTableId(tableId);
			for(MetaColumn c:columns){
				AV.deal(param,c);
			}
			sqlBuilder.append(" from ").append(mt.getName());
			StringBuilder whereBuilder = AV.getWhereBuilder();
			sqlBuilder.append(whereBuilder.toString());
			
			String querySql = sqlBuilder.toString();
			String[] params = AV.getParams();

			String[] r = param.getConnection("local").getRow(querySql,params);
			// getRow returns the count as text, so it is compared with the string "0"; any other
			// count skips the insert silently, without an Err.
			if(r[0].equals("0")){
				data = AV.getResult();
				Object[] oarr = getValueArray(param);
				// getValueArray also rewrites the sql field, so it must run before execLarge reads
				// that field.
				param.getConnection("local").execLarge(sql,oarr);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw Err.parse(e);
		}
	}
	
	/**
	 * 根据data来创建sql语句及相关参数
	 * @param param
	 * @return 插入语句的参数值
	 */
	protected Object[] getValueArray(Param param){
		// The array has one slot per data entry, and entries whose key is not a column of the
		// table are skipped, so column names, placeholders and values keep the same order.
		int rlen = data.size();
		Object [] arr = new Object[rlen];
		MetaTable mt = MetaFactory.getObject(tableId);
		StringBuilder sqlBuilder = new StringBuilder(300);
		sqlBuilder.append("insert into ").append(mt.getName()).append("(");
		ArrayList<String> al = new ArrayList<String>(data.size());
		int i = 0;
		MetaColumn mc = null;
		for(Map.Entry<String,Object> e : data.entrySet()){
			mc = mt.getColumnByName(e.getKey());
			if(mc==null) continue;
			if(i>0) sqlBuilder.append(",");
			sqlBuilder.append(e.getKey());
			
			// Placeholders come from transInterrogation for each matched column and are joined
			// after the column list; for example, two matched columns a and b give insert into
			// t(a,b) values (p1,p2), where p1 and p2 are the returned placeholders.
			al.add(transInterrogation(mc));
			arr[i++] = e.getValue();
		}
		sqlBuilder.append(") values (");
		for(i=0;i<al.size();i++){
			if(i>0) sqlBuilder.append(",");
			sqlBuilder.append(al.get(i));
		}
		sqlBuilder.append(")");
		sql = sqlBuilder.toString();
		
		return arr;
	}

	public void downloadThumb(Param param) throws Err{

		Connection conLocal = param.getConnection("local");
		try{
			MetaTable mt = MetaFactory.getObject(tableId);
			
			// The local variables sql and data shadow the fields of the same names, so this method
			// leaves the upload state untouched.
			String sql = getThumbSql(param,MetaFactory.getObject(tableId));
			Lanbeza lanbeza = (Lanbeza)param.get("lanbeza");
			String data = param.getStr("data");
			HttpServletResponse res = lanbeza.getResponse();	
		
			// data holds one record's primary key values joined by dataIdSeprator, in
			// getPrimaryKeys order, to match the ? placeholders from createSqlWhere.
			String[] params = data.split(NavgatorHandler.dataIdSeprator);
			// If the table has a BLOB thumbnail column, the thumbnail is read as a stored object
			// through getLarge; otherwise the first selected value is treated as a file path and
			// read with getRow.
			boolean isBLOB=false;
			for(MetaColumn c:mt.getColumnArray()){
				DataType dtype = c.getDataType();
				if(dtype == DataType.BLOB && c.getSpecialSet() == SpecialSet.ThumbNail){
					isBLOB = true;
					break;
				}
			}
			Object[] tmp=null;
			String[] tmp1=null;
			if(isBLOB){
				tmp = conLocal.getLarge(sql, params);
			}else{
				tmp1 = conLocal.getRow(sql,params);
			}
			
			// Only one of tmp and tmp1 is filled, so this check tests whichever query ran.
			if((tmp == null || tmp.length <= 0) && (tmp1 == null || tmp1.length <= 0)){
				throw new Err(Err.DEFINED_ERROR,"模块{0}查询的数据无法找到",new String[]{lname});
			}
			
			String fileName = "";
			EFile file;
			if(isBLOB){
				// Only the first selected value is used, which is the first thumbnail column in
				// table order.
				file = (EFile)tmp[0];
			}else{
				file = new EFile(new File(tmp1[0]));
			}
			// The download name comes from the EFile's file-name attribute, not from a table
			// column.
			fileName = file.getAttribute("file-name");
			FileInputStream fin = file.getInputStream();
			res.setContentType("image/jpeg");
			res.setHeader("Content-Disposition", "attachment;filename=" + fileName);
			res.setHeader("Content-Length", file.length() + "");

			res.setHeader("Accept-ranges", "bytes");

			OutputStream outStream = res.getOutputStream();
			try {			  
				// The copy uses a 2048-byte buffer, and an IOException during the write is
				// swallowed, so a client that drops the connection does not raise an Err.
				Files.copyRange(fin,outStream,2048);
			} catch (IOException ioe) {
			  // write errors are ignored
			}
		}catch (Exception e) {
			e.printStackTrace();
			throw Err.parse(e);
		}
	}
	/**
	 * Selects every BLOB thumbnail column and every ThumbNailLink column, in table order under
	 * alias a, and limits the rows with the primary key WHERE. A table with no primary key raises
	 * an Err with setup steps, because its rows could not be addressed.
	 */
	protected String getThumbSql(Param param,MetaTable mt) throws Err {
		StringBuilder sqlBuilder = new StringBuilder(200);
		boolean noComma = true;
		sqlBuilder.append("select ");
		for(MetaColumn c : mt.getColumnArray()){
			DataType dtype = c.getDataType();
			if(dtype == DataType.BLOB && c.getSpecialSet() == SpecialSet.ThumbNail){
				if(noComma){
					noComma = false;
				}else{
					sqlBuilder.append(",");
				}
				CoreUtils.appendSelect(sqlBuilder,c,"a");
			}else if(c.getSpecialSet() == SpecialSet.ThumbNailLink){
				if(noComma){
					noComma = false;
				}else{
					sqlBuilder.append(",");
				}
				CoreUtils.appendSelect(sqlBuilder,c,"a");
			}
		}
		StringBuilder sqlTable = new StringBuilder();
		
		sqlTable.append(" from ").append(mt.getName()).append(" a ");
		sqlBuilder.append(sqlTable);
		Column[] pmks = mt.getPrimaryKeys();
		if(pmks.length == 0){
			throw new Err(Err.DEFINED_ERROR, "模块{0}关联的表{1}（id:{2}）未定义主键,本模块所引用的关联表必须设定主键",
					new String[]{lname,mt.getLname(),mt.getObjectId()},
					"<ol><li>1、返回应用管理->数据库管理。</li><li>2、搜索关联表(ID:{2})</li><li>3、点击‘约束管理’按钮，然后点击左侧树上的‘主键’项。</li><li>4、设置完毕后点击保存。</li></ol>");
		}
		sqlBuilder.append(createSqlWhere(pmks));

		String sql = sqlBuilder.toString();
		return sql;
	}

	public void download(Param param) throws Err{

		Connection conLocal = param.getConnection("local");
		try{
			MetaTable mt = MetaFactory.getObject(tableId);	
			
			// Here too, the presence of a BLOB thumbnail column decides whether file contents are
			// read as BLOBs with getLarge or as file paths with getRow.
			boolean isBLOB=false;
			for(MetaColumn c:mt.getColumnArray()){
				DataType dtype = c.getDataType();
				if(dtype == DataType.BLOB && c.getSpecialSet() == SpecialSet.ThumbNail){
					isBLOB = true;
					break;
				}
			}
			String sql = getSql(param,MetaFactory.getObject(tableId));
			Lanbeza lanbeza = (Lanbeza)param.get("lanbeza");
			// Records are separated by commas, and each record's key values by dataIdSeprator; one
			// record is sent as a plain file, and more than one as a zip.
			String[] datas = param.getStr("data").split(",");
			
			HttpServletResponse res = lanbeza.getResponse();	
			if(datas.length == 1){
				
				String[] params = datas[0].split(NavgatorHandler.dataIdSeprator);
	
				Object[] tmp=null;
				String[] tmp1=null;
				if(isBLOB){
					tmp = conLocal.getLarge(sql, params);
				}else{
					tmp1 = conLocal.getRow(sql,params);
				}
				
				if((tmp == null || tmp.length <= 0) && (tmp1 == null || tmp1.length <= 0)){
					throw new Err(Err.DEFINED_ERROR,"模块{0}查询的数据无法找到",new String[]{lname});
				}
				
				String fileName = "";
				String fileType = "";
				EFile file = new EFile();		
				MetaColumn[] columns = mt.getColumnArray();
				// m indexes the result row and advances only for columns that getSql selected, in
				// the same order. For example, columns (id, content BLOB, name FileName, type
				// FileType) put content at 0, name at 1 and type at 2.
				int m = 0;
				if(isBLOB){
					for(int k=0;k<columns.length;k++){
						DataType dtype = columns[k].getDataType();
						if(dtype == DataType.BLOB && columns[k].getSpecialSet() != SpecialSet.ThumbNail){
							file = (EFile)tmp[m];
							m++;
						}else{
							// When the content is a BLOB, a FileLink value is selected but not
							// used, so only the index moves past it.
							if(columns[k].getSpecialSet() == SpecialSet.FileLink){
								m++;
							}
							if(columns[k].getSpecialSet()==SpecialSet.FileName){
								fileName = tmp[m].toString();
								m++;
							}
							if(columns[k].getSpecialSet()==SpecialSet.FileType){
								fileType = tmp[m].toString();
								m++;
							}
						}
					}
				}else{
					for(int k=0;k<columns.length;k++){
						if(columns[k].getSpecialSet() == SpecialSet.FileLink){
							// In this branch the FileLink value is a server file path, and that
							// file is opened for sending.
							file = new EFile(new File(tmp1[m]));
							m++;
						}
						if(columns[k].getSpecialSet()==SpecialSet.FileName){
							fileName = tmp1[m];
							m++;
						}
						if(columns[k].getSpecialSet()==SpecialSet.FileType){
							fileType = tmp1[m];
							m++;
						}
					}
				}
				try { 
					// The name's bytes in the platform default charset are reread as ISO-8859-1
					// characters, so the header carries those raw bytes; for example, a
					// two-character name that encodes to six bytes becomes six header characters.
					// If the conversion fails, the name stays unchanged.
					fileName = new String (fileName.getBytes(),"iso-8859-1"); 
				} catch (Exception e) { 
				}
	
				FileInputStream fin = file.getInputStream();
				// The content type is the stored FileType value, which stays empty when the table
				// has no FileType column.
				res.setContentType(fileType);
				res.setHeader("Content-Disposition", "attachment;filename=" + fileName);
				res.setHeader("Content-Length", file.length() + "");
	
				res.setHeader("Accept-ranges", "bytes");
	
				OutputStream outStream = res.getOutputStream();
				try {			  
					Files.copyRange(fin,outStream,2048);
				} catch (IOException ioe) {
				  // write errors are ignored
				}
			}else{
				// The zip holds several files and has no single name, so it is named after the
				// current time in milliseconds.
				String t = System.currentTimeMillis()+"";
	
				res.setHeader("Content-Disposition", "attachment;filename=" + t + ".zip");
				res.setContentType("application/zip");
				// Headers are set before the output stream is taken, because they can no longer
				// change once the body is written.
				ZipOutputStream zipOut = new ZipOutputStream(res.getOutputStream());
				ArrayList<String> entryNames = new ArrayList<String>();
				for(int i=0;i<datas.length;i++){
					String[] params = datas[i].split(NavgatorHandler.dataIdSeprator);
	
					Object[] tmp=null;
					String[] tmp1=null;
					if(isBLOB){
						tmp = conLocal.getLarge(sql, params);
					}else{
						tmp1 = conLocal.getRow(sql,params);
					}
				
					if((tmp == null || tmp.length <= 0) && (tmp1 == null || tmp1.length <= 0)){
						throw new Err(Err.DEFINED_ERROR,"模块{0}查询的数据无法找到",new String[]{lname});
					}
					
					String fileName = "";
					EFile file = new EFile();		
					MetaColumn[] columns = mt.getColumnArray();
					int m = 0;
					if(isBLOB){
						for(int k=0;k<columns.length;k++){
							DataType dtype = columns[k].getDataType();
							if(dtype == DataType.BLOB && columns[k].getSpecialSet() != SpecialSet.ThumbNail){
								file = (EFile)tmp[m];
								m++;
							}else{
								if(columns[k].getSpecialSet() == SpecialSet.FileLink){
									m++;
								}
								if(columns[k].getSpecialSet()==SpecialSet.FileName){
									fileName = tmp[m].toString();
									m++;
								}
								// The file type is not needed inside a zip, so the index only
								// skips past it.
								if(columns[k].getSpecialSet()==SpecialSet.FileType){
									m++;
								}
							}
						}
					}else{
						for(int k=0;k<columns.length;k++){
							if(columns[k].getSpecialSet() == SpecialSet.FileLink){
								file = new EFile(new File(tmp1[m]));
								m++;
							}
							if(columns[k].getSpecialSet()==SpecialSet.FileName){
								fileName = tmp1[m];
								m++;
							}
							if(columns[k].getSpecialSet()==SpecialSet.FileType){
								m++;
							}
						}
					}
					// The zip entry name is the stored file name; when a name is already used, a
					// number prefix keeps the entries distinct.
					String entryName = fileName;
					// With a.txt and 1_a.txt already used, n=1 gives 1_a.txt, which is taken, and
					// n=2 gives 2_a.txt.
					for(int n=1;entryNames.contains(entryName);n++){
						entryName = n + "_" + fileName;
					}
					entryNames.add(entryName);
					ZipEntry entry = new ZipEntry(entryName);
					
					zipOut.putNextEntry(entry);
					FileInputStream fis= file.getInputStream();
					int size = 0;
					byte[] buffer = new byte[1024];
					// Copies in 1024-byte chunks; read returns -1 at the end of the stream, which
					// ends the loop.
					while((size = fis.read(buffer, 0, buffer.length)) > 0) {
						zipOut.write(buffer, 0, size);
					}
		            zipOut.closeEntry();
		            fis.close();
				}
				// Closing the zip after the last entry writes its central directory; without this
				// the archive could not be read.
				zipOut.close();
			}
		}catch (Exception e) {
			e.printStackTrace();
			throw Err.parse(e);
		}
	}
	/**
	 * Builds the download query from every BLOB column that is not a thumbnail plus every
	 * FileLink, FileName and FileType column, in table order under alias a, filtered by the
	 * primary key WHERE. The reading loops in download depend on this exact order, and a table
	 * without a primary key raises an Err.
	 */
	protected String getSql(Param param,MetaTable mt) throws Err{
		StringBuilder sqlBuilder = new StringBuilder(200);
		boolean noComma = true;
		sqlBuilder.append("select ");
		for(MetaColumn c : mt.getColumnArray()){
			DataType dtype = c.getDataType();
			if(dtype == DataType.BLOB && c.getSpecialSet() != SpecialSet.ThumbNail){
				if(noComma){
					noComma = false;
				}else{
					sqlBuilder.append(",");
				}
				CoreUtils.appendSelect(sqlBuilder,c,"a");
			}else if(c.getSpecialSet() == SpecialSet.FileLink || c.getSpecialSet() == SpecialSet.FileName || c.getSpecialSet() == SpecialSet.FileType){
				if(noComma){
					noComma = false;
				}else{
					sqlBuilder.append(",");
				}
				CoreUtils.appendSelect(sqlBuilder,c,"a");
			}
		}
		StringBuilder sqlTable = new StringBuilder();
	
		sqlTable.append(" from ").append(mt.getName()).append(" a ");
		sqlBuilder.append(sqlTable);
		Column[] pmks = mt.getPrimaryKeys();
		if(pmks.length == 0){
			throw new Err(Err.DEFINED_ERROR, "模块{0}关联的表{1}（id:{2}）未定义主键,本模块所引用的关联表必须设定主键",
					new String[]{lname,mt.getLname(),mt.getObjectId()},
					"<ol><li>1、返回应用管理->数据库管理。</li><li>2、搜索关联表(ID:{2})</li><li>3、点击‘约束管理’按钮，然后点击左侧树上的‘主键’项。</li><li>4、设置完毕后点击保存。</li></ol>");
		}
		sqlBuilder.append(createSqlWhere(pmks));

		String sql = sqlBuilder.toString();
		return sql;
	}
	/**
	 * Joins one equality test against ? per primary key column with and; for example, two keys
	 * give where test1 and test2. Callers must therefore pass key values in getPrimaryKeys order,
	 * and both getSql and getThumbSql reject an empty key array before calling this.
	 */
	protected String createSqlWhere(Column[] pmks) throws Err{
		StringBuilder sqlWhere = new StringBuilder(100);
		sqlWhere.append(" where ");
		boolean noCondition = true;
		for(Column c: pmks){
			if(noCondition){
				noCondition = false;
			}else{
				sqlWhere.append(" and ");
			}
			CoreUtils.appendWhere(sqlWhere,c,"=","?","a");			
		}
		return sqlWhere.toString();
	}

	/**
	 * 编译所有的字段，并将信息加入到fixed对象中
	 * @throws Err 
	 */
	@Override
	protected ListColumn[] mkColumns(Param param, Connection conPlat,JSONPart fixed) throws Err {
		ListColumn[] columns = null;
		// Each ctrl_lst row describes one list column, in seq order. The indexes used below follow
		// this select: 0 list_item, 1 tab_id, 2 list_title, 3 target_type, 4 target, 5 target_id,
		// 6 target_task, 7 sortable, 8 sort_type, 9 align, 10 width, 11 render_type, 12 widget_id,
		// 13 win_percent, 14 is_modal.
		String[][] rs = conPlat.get("select  list_item,tab_id,list_title,target_type,target,target_id,target_task,sortable,sort_type,align,width,render_type,widget_id,win_percent,is_modal from $[plat].ctrl_lst where module_id=? order by seq",new String[]{objectId}, 0);
		
		if(rs==null||rs.length==0){
			throw new Err(Err.DEFINED_ERROR, "未定制列表界面或定制数据错误，需要重新定制。","<ol><li>1、返回应用管理->模块设计。</li><li>2、找到并打开当前程序，点击设置列表界面按钮</li><li>3、在新出来的页面中点击重置按钮，再调整列表界面</li></ol>");
		}
		
		// The first row's table is taken as the module's table for all columns and becomes the
		// tableId that upload and download use.
		tableId = rs[0][1];
		MetaTable mt = MetaFactory.getObject(tableId);
		if(mt==null){
			throw new Err(Err.DEFINED_ERROR, "模块{0}所关联的表(id:{1})被删除或不存在",new String[]{lname,tableId},"<ol><li>1、返回应用管理->数据库管理。</li><li>2、根据提示中的ID（{1}）搜索关联表</li><li>3、视具体情况选择重建关联表或重新绑定其它表。</li></ol>");
		}
		columns = new ListColumn[rs.length];
		JSONArray jarr = new JSONArray();
		String sortInfo = null;
		for(int i=0;i<rs.length;i++){
			// A column is identified by table id and list item joined with
			// MetaFactory.idDelimiter, and its width text is turned into an int by Numbers.toInt.
			String columnComboId= new StringBuilder(20).append(tableId).append(MetaFactory.idDelimiter).append(rs[i][0]).toString();
			columns[i] = new ListColumn(columnComboId,i,rs[i][12],Numbers.toInt(rs[i][10]),rs[i][2]);
		}
		Constraint[] fks = mt.getForeignKeyAndReference();
		for(ListColumn c:columns){
			// A NullPointerException from checkCombine becomes an Err only when the referenced
			// column is gone from the metadata; otherwise it is ignored and the column stays.
			try {
				c.checkCombine(conPlat, fks);
			} catch (NullPointerException e) {
				if(MetaFactory.getColumn(c.getCombineId()) == null){
					throw new Err(Err.DEFINED_ERROR, "列表界面所引用的原始表的列已被删除，请重新设置列表界面。","<ol><li>1、返回应用管理->模块管理，找到当前模块。</li><li>2、点击设置列表界面，记住当前设置，然后点击重置</li><li>3、重新设置列表界面后保存即可。</li></ol>");
				}
			}
		}
		UnitFactory uf = UnitFactory.getInstance();
		boolean haveUnit = false;
		for(int i = 0;i < rs.length ; i++){
			// If building one column's JSON fails, the error is printed and that column is left
			// out of cm, but it stays in the returned array and in the fields list.
			try{
				JSONObject js = new JSONObject();
				js.put("id", new StringBuilder("COL-").append(columns[i].getPname()).toString());
				if(columns[i].getUnit().length()>0){
					Unit u = uf.getUnit(conPlat,columns[i].getUnit());
					if(u!=null)
						js.put("header",rs[i][2]+"("+u.getName()+")");
					else
						js.put("header",rs[i][2]);
				}else
					js.put("header",rs[i][2]);
				// A column with a target type gets a link target; win_percent defaults to 100 and
				// is_modal to true when they are empty.
				if (!rs[i][3].equals("")) {
					int winSize = 100;
					boolean isModel = true;
					if (!rs[i][13].equals("")) {
						winSize = Integer.parseInt(rs[i][13]);
					}
					if (!rs[i][14].equals("")) {
						isModel = rs[i][14].equals("true");
					}
					js.put("target",CoreUtils.targetEncode(conPlat,rs[i][3],
						rs[i][5].split(","),
						rs[i][4],rs[i][6],winSize,isModel));
				}
				js.put("sortable", rs[i][7].equals("true"));
				// Combined columns render extracted text, FileSize columns a formatted size, and
				// date special sets or plain DATE columns a formatted date.
				if(columns[i].isCombine()){
					js.put("renderer", new JSObjectValue("Ext.util.Format.extractText"));
				}else{
					SpecialSet sp = columns[i].getSpecialSet();
					if(sp==SpecialSet.FileSize){
						js.put("renderer", new JSObjectValue("Ext.util.Format.fileSize"));
					}else if(sp==SpecialSet.Now||
								sp==SpecialSet.CreateDate||
								sp==SpecialSet.UpdateDate||
								(sp==SpecialSet.NoSpecialSet&&columns[i].getDataType()==DataType.DATE)){
						js.put("renderer", new JSObjectValue("Ext.util.Format.dateRenderer('Y年m月d日')"));					}
				}
				if(columns[i].getUnit().length()>0 && UnitFactory.isNumeric(columns[i].getUnit())){
					Unit u = UnitFactory.getInstance().getUnit(conPlat, columns[i].getUnit());
					if(u!=null){
						haveUnit = true;
						js.put("unit", u.getId());
						js.put("group", u.getGroup().toJson());
					}
				}
				// When several rows give a sort type, the last one sets both sortInfo and the
				// default sort.
				if(!rs[i][8].equals("")){
					JSONObject sortJson = new JSONObject();
					sortJson.put("direction", rs[i][8]);
					defaultSortType = rs[i][8];
					sortJson.put("field", columns[i].getPname());
					defaultSortColumn = columns[i].getPname();
					sortInfo = sortJson.toString();	
				}
				if(!rs[i][9].equals("")) js.put("align", rs[i][9]);
				// A width of 0 hides the column, and any other non-empty width is sent as the
				// width.
				if(!rs[i][10].equals("")){
					if(rs[i][10].equals("0"))
						js.put("hidden", true);
					else
						js.put("width", columns[i].getWidth());
				}
				if(!rs[i][11].equals("-1")&&!rs[i][11].equals("")){
					js.put("renderType", Integer.parseInt(rs[i][11]));
				}
				
				js.put("dataIndex", columns[i].getPname());
				
				js.put("type", columns[i].getDataType().toString());
				
				// DATE columns without a renderer get the datecolumn xtype unless their special
				// set value lies between 30 and 40 inclusive; for example, 35 gets none and 41
				// gets it.
				if(columns[i].getDataType()==DataType.DATE&&!js.has("renderer")){
					int s = columns[i].getSpecialSet().getValue();
					if(s<30||s>40)
						js.put("xtype", "datecolumn");
				}
				jarr.put(js);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		fixed.join("haveUnit", haveUnit);
		fixed.join("cm", jarr);
		MetaColumn s = mt.getSignedColumn();
		if(s!=null){
			// autoExpandColumn is set only when the table's signed column is among the listed
			// columns, compared by object identity.
			boolean finded = false;
			for(ListColumn c:columns){
				if(c.getMetaColumn()==s){
					finded = true;
					break;
				}
			}
			if(finded)
				fixed.join("autoExpandColumn","COL-"+s.getPname());
		}
		StringBuilder fields = new StringBuilder();
		// The record fields start with pmk, a string, ahead of the list columns, and each column
		// adds a comma before its own field.
		fields.append("[{\"name\":\"pmk\",\"type\":\"string\"}");

		ModelField lmf = new ModelField(fields);
		try {
			for(ListColumn c:columns){
				fields.append(",");
				lmf.appendField(param, c);
			}
		} catch (Exception e) {
			throw Err.parse(e);
		}
		fields.append("]");
		fixed.append("fields", fields.toString());
		if(sortInfo!=null)
			fixed.append("sortInfo", sortInfo);
		// Without a ctrl_fileview row the default sizes stay and no tpl is sent. A row with a
		// non-numeric size or desc_col fails the whole call through Err.parse.
		String[] rs1 = conPlat.getRow("select template,type,thumb_width,thumb_height,desc_col,view_width,view_height from $[plat].ctrl_fileview where object_id=? ",new String[]{objectId});
		if(rs1!=null){
			try {
				thumbWidth = Integer.parseInt(rs1[2]);
				thumbHeight = Integer.parseInt(rs1[3]);
				viewWidth = Integer.parseInt(rs1[5]);
				viewHeight = Integer.parseInt(rs1[6]);
				JSONObject js = new JSONObject();
				js.put("content", rs1[0]);
				js.put("viewWidth", viewWidth);
				js.put("viewHeight", viewHeight);
				for(ListColumn c:columns){
					// desc_col is compared with each ListColumn's id, and the first match supplies
					// descCol.
					if(c.getId()==Integer.parseInt(rs1[4])){
						js.put("descCol", c.getPname());
						break;
					}
				}
				fixed.join("tpl", js);
			} catch (Exception e) {
				throw Err.parse(e);
			}
		}
		return columns;
	}
	
}

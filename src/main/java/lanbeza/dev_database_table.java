/*
 * Serves the table designer for registered metadata tables, branching on a submitType parameter.
 * doGet returns JSON for a table's form, its column list or a single column, deletes or reorders a
 * column, moves a table to another application's database link, or reads the column layout of an
 * existing physical table through JDBC metadata. doPost saves one column, new or altered, with its
 * per-column attributes, can apply the same change to same-named columns of sibling tables, and
 * then drops cached UI and tree objects built on the table. Each branch writes its answer as JSON
 * text through lanbeza.print.
 */
package lanbeza;

import com.drariria.Connection;
import com.drariria.HttpSession;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.SQLUtils;
import com.drariria.database.Attribute;
import com.drariria.database.AttributeDict;
import com.drariria.database.Constraint;
import com.drariria.database.ConstraintType;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.MetaTableDesigner;
import com.drariria.database.SpecialSet;
import com.drariria.database.util.BaseException;
import com.drariria.i18n.I18n;
import com.drariria.i18n.Translator;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.tree.TreeFactory;
import com.drariria.unit.Unit;
import com.drariria.unit.UnitFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.util.json.JSONValue;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.application.Application;
import com.drariria.workbench.application.ApplicationFactory;
import com.evdedex.EasyConnection;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/**
 * Holds no fields, so all state comes from the request, the session and the factories' caches.
 */
public class dev_database_table extends KingleServlet {

	/**
	 * Each branch that needs a registered table returns without output when object_id is absent,
	 * because getString falls back to "-1" in that case.
	 */
	@Override
	public void doGet(Lanbeza lanbeza) {
		
		HttpSession hs = lanbeza.getSession();
		String user_id = hs.uid;
		String object_id = lanbeza.getString("object_id", "-1");
		String submitType = lanbeza.getStr("submitType");
		
		if (submitType.equals("form")) {
			if (object_id.equals("-1")) {
				return;
			}
			
			MetaTable mt = MetaFactory.getObject(object_id);
			
			if (mt == null) {
				lanbeza.print("{success:false,message:'" + lanbeza.trans("系统中没有注册此表.'") + "}");
				return;
			}
			
			JSONObject form = null, data;
			
			try{
				data = new JSONObject();
				data.put("lname", mt.getLname());
				data.put("pname", mt.getPname());
				data.put("dblink", mt.getDblink());
				data.put("have_auth", mt.isAuth());
				
				//设置更多信息的时间信息
				ObjectNode node = ObjectManager.getObject(object_id);
				if(node != null){
					data.put("lastModifyTime", node.getLastModifyTime());
					data.put("lastModifyName", node.getLastModifyName());
				}
				
				form = new JSONObject("{success:true}");
				form.put("data", data);
				
				lanbeza.print(form.toString());
			}catch(Exception e){
				e.printStackTrace();
			}
		}else if (submitType.equals("moveTo")) {//移动表

			if (object_id.equals("-1")) {
				return;
			}
			
			// The target application id; its database link decides whether the physical table must
			// be recreated.
			String appId = lanbeza.getStr("appId");
			
			ObjectNode tabNode = ObjectManager.getObject(object_id);

			Connection conPlat = lanbeza.getConnection("plat");

			try {
				Application app = ApplicationFactory.getInstance().getApplication(conPlat, appId);
				MetaTable mt = MetaFactory.getObject(object_id);
				
				// The root ancestor of the table node supplies the system id passed to every
				// audited exec call below.
				String systemId = tabNode.upTo(0).getId();

				// 数据库连接不同才可以移动
				if (!(mt.getDblink().equals(app.getDatabaseLink()))) {
					// The registry row is repointed first, so the designer fetched next reads the
					// updated registry while mt still holds the old link.
					conPlat.exec("update $[plat].meta_table set dblink=? where object_id=?", new String[] { app.getDatabaseLink(), object_id }, conPlat,systemId, user_id);

					// 获取新的designer
					MetaTableDesigner designer = MetaFactory.getObjectDesigner(object_id);
					// 删除原有的物理表（连接池中的connection）
					String oldLink = mt.getDblink();
					// The old connection is taken before mt is repointed; it is needed both to
					// drop the old table and later to read the old second-level dictionary rows.
					Connection conOld = ObjectManager.getConnection(oldLink);

					// The drop comes before the create; the new designer is built from mt after
					// setDblink, so createPhysicalTable works on the new link.
					designer.dropPersistTable(conPlat, conOld, user_id);

					// 创建新的物理表
					String newLink = app.getDatabaseLink();
					mt.setDblink(app.getDatabaseLink());

					ObjectManager.getConnection(app.getDatabaseLink());
					MetaTableDesigner newDesigner = new MetaTableDesigner(mt);
					
					newDesigner.createPhysicalTable(conPlat, user_id);					
	
					//迁移第二字典,将新库中的索引表清空,从原始数据库中拷贝对应的第二字典
					for (MetaColumn col : mt.getColumns()) {
						if (col.getSpecialSet() == SpecialSet.Dict) {//判断字段是否是字典									
								AttributeDict ad = (AttributeDict) col.getAttribute("option_id");
								String optionId = ad.getOptionId();
								String[] firstDict = conPlat.getRow("select option_id, option_name, kind_id, dict_type, value_length, description from $[plat].first_dict  where option_id=? ", new String[]{optionId});
								
								if(firstDict!=null&&firstDict.length>0) {
									String[] dictKind = conPlat.getRow("select application_obj_id, kind_id, name, kind_desc, is_delete, is_modify   from $[plat].dict_kind  where kind_id=? ", new String[]{firstDict[2]});
									// A kind whose application_obj_id is "0" is left as it is and
									// its dictionary is not copied.
									if(!dictKind[0].equals("0")) {	
										String kindId="";
										// Kinds are matched by name within the target application,
										// so an existing kind is reused instead of being
										// duplicated.
										String[] existingKind = conPlat.getRow("select kind_id  from $[plat].dict_kind  where application_obj_id=? and name=?",
												new String[]{appId, dictKind[2]});
										
										if(existingKind ==null) {//如果新库中原来不存在该kind,则新建
											kindId = UUID.randomUUID().toString();
											
											String insertStr = "insert into $[plat].dict_kind "
													+ "(kind_id,name,application_obj_id) "
													+ "values (?,?,?)";
											conPlat.exec(insertStr, new String[]{kindId + "",dictKind[2]	,appId +""}, conPlat, systemId, user_id);
										}else {
											kindId = existingKind[0];
										}
										
										// Delete then insert replaces the row that has the same
										// option id, now pointing at the target kind id.
										conPlat.exec("delete from $[plat].first_dict  where option_id=?",
												new String[]{firstDict[0]},conPlat, systemId, user_id);
										
										String insertStr = "insert into $[plat].first_dict "
												+ "(option_id,option_name,kind_id,dict_type,value_length,description) "
												+ "values (?,?,?,?,?,?)";
										
										conPlat.exec(insertStr, new String[]{firstDict[0],firstDict[1],kindId,firstDict[3],firstDict[4],firstDict[5]}, conPlat, systemId, user_id);
																			
										
										ObjectManager.getConnection(mt.getDblink());
										
										String[][] dicts = conOld.get("select index_id, option_id, option_code, option_value, allow_used, is_default "
												+ "from $[" + oldLink + "].second_dict  where option_id=? ", new String[]{firstDict[0]});
										
										// The target rows are cleared only when the source has
										// rows, so an empty source leaves the target's values
										// untouched.
										if (dicts != null && dicts.length > 0) {
											conPlat.exec("delete from $[" + newLink + "].second_dict  where option_id=?", new String[]{firstDict[0]}, conPlat, systemId, user_id);				
											StringBuffer sb = new StringBuffer();
											sb.append("insert into $[");
											sb.append(newLink);
											sb.append("].second_dict  " +
													"(index_id, option_id, option_code, option_value, allow_used, is_default) " +
													"values (?,?,?,?,?,?)");
											// dicts is passed as a two-dimensional parameter
											// array, one insert per source row, with the column
											// order of the select above.
											conPlat.exec(sb.toString(), dicts, conPlat, systemId, user_id);
										}
									}	
								}
						}
					}
				}

				//更新树结点的父节点
				tabNode.updateParent(conPlat, appId, user_id);

			} catch (Exception ex) {
				ex.printStackTrace();
				lanbeza.print("{success:false,message:'" + ex.getMessage() + "'}");
			} finally {
				// The platform connection is closed on both paths; on success this branch prints
				// nothing.
				conPlat.close();
			}

		} else if (submitType.equals("columns")) {
			MetaTable mt;
			if (object_id.equals("-1")) {
				return;
			}

			mt = MetaFactory.getObject(object_id);

			if (mt == null) {
				lanbeza.print("{success:false,message:'" + lanbeza.trans("系统中没有注册此表.") +"'}");
				return;
			}

			JSONObject form = null, js;
			JSONArray jarr ;
			

			try {
				form = new JSONObject("{success:true}");
				jarr = new JSONArray();
				
				MetaColumn col;
				
				JSONObject cfg = null;
				String colId = "";
				
				Attribute att;
				
				Constraint[] fks =null;
				
				boolean notNull;
				boolean pmk;
				
				String tempText = null;
				
				fks = mt.getForeignKeyAndReference();
				
				// Optional filters: with notNull=true only not-null columns are listed, with
				// pmk=true only primary key columns; both may be combined.
				notNull = lanbeza.getStr("notNull").equals("true");
				pmk = lanbeza.getStr("pmk").equals("true");

				for (MetaColumn mc : mt.getColumns()) {
					col = mc;
					
					if ((notNull&&!col.isNotNull()) || (pmk&&!col.isPrimaryKey())) {
						continue;
					}
					
					js = new JSONObject();
					js.put("object_id", object_id);
					js.put("id", col.getId());
					js.put("lname", col.getLname());
					js.put("pname", col.getPname());
					js.put("data_type", col.getDataType().toString());
					js.put("length", col.getLength());
					js.put("not_null", col.isNotNull());
					js.put("pmk", col.isPrimaryKey());
					js.put("default_value", col.getDefaultValue());
					js.put("special_set", col.getSpecialSet().getValue());
					
					Translator t = I18n.getLocal(user_id+"").getTranslator(SpecialSet.class);
					tempText = col.getSpecialSet().toString(t);
					
					// The label defaults to the translated special set name; a dictionary column
					// shows its dictionary name in the "字典(...)" form, and a failed lookup keeps
					// the default text.
					if(col.getSpecialSet()==SpecialSet.Dict) {
						
						AttributeDict ad = (AttributeDict) col.getAttribute("option_id");

						if (ad != null) {
							
							// A platform connection is opened and closed for each dictionary
							// column.
							Connection conPlat = lanbeza.getConnection("plat");

							try {
								tempText =lanbeza.trans("字典(") + ad.getDict(conPlat).getName()+")";

							} catch (Exception e) {
								e.printStackTrace();

							} finally {
								conPlat.close();
							}
						}
					}
					
					// Each constraint on this column is appended to the label: a label equal to
					// the translated "无", or an empty one, is replaced, and any other gets a
					// comma. Example: a dictionary column with a foreign key to table Orders,
					// column Id, ends as "字典(X),外键(Orders：Id)" in translated form.
					if(col.hasForeignKey()) {
						for(int k=0;k<fks.length;k++) {
							if(fks[k].getColumnId()==col.getId()) {
								//如果不是无和空字符串则加个逗号
								if(!tempText.equals(lanbeza.trans("无"))&&!tempText.equals("")) {
									tempText = tempText +",";
								}else{
									tempText ="";
								}
								//拼上约束的类型（外键还是引用）
								if(fks[k].getConstraintType()==ConstraintType.ForeignKey) {
									tempText = tempText+ lanbeza.trans("外键");
								}else{
									tempText = tempText + lanbeza.trans("引用");
								}
								//拼上关联表和关联字段的名称
								MetaTable lmt = MetaFactory.getObject(fks[k].getLinkTable());
								if(lmt!=null) {
									tempText = tempText + "("+lmt.getLname();
									
									MetaColumn lmc = lmt.getColumn(fks[k].getLinkColumn());
									if(lmc!=null) {
										tempText = tempText +"："+lmc.getLname();
									}
									
									tempText = tempText +")";
									
								}
							}
						}
					}
					
					js.put("special_set_text", tempText);
					
					js.put("unit", col.getUnit());
					js.put("decimal_digits", col.getDecimalDigits());
					js.put("serial", col.getColumnIndex());

					// 获取config
					colId = String.valueOf(col.getId());
					att = null;

					// All attributes of the table are scanned, and those whose column id equals
					// this column's id become name/value pairs in cfg. cfg is reset after use, so
					// the next column starts empty and a column with no attributes gets no cfg
					// key.
					for (Attribute ma : mt.getAttributes()) {
						att = ma;
						if (att.getColumnId().equals(colId)) {
							if (cfg == null) {
								cfg = new JSONObject();
							}
							cfg.put(att.getName(), att.getValue());
						}

					}

					if (cfg != null) {
						js.put("cfg", cfg);
						cfg = null;
					}

					jarr.put(js);
				}

				form.put("dataItem", jarr);
				form.put("totalCount", jarr.length());

				lanbeza.print(form.toString());

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else if (submitType.equals("column")) {
			MetaTable mt;
			MetaColumn col;
			
			if (object_id.equals("-1")) {
				return;
			}

			mt = MetaFactory.getObject(object_id);

			if (mt == null) {
				lanbeza.print("{success:false,message:'" + lanbeza.trans("系统中没有注册此表.") + "'}");
				return;
			}

			String id = lanbeza.getStr("itemid");
			JSONObject js;
			String colId = "";
			String unitId = "";
			
			JSONValue unit = null;
			JSONObject cfg = null;
			Attribute att;

			col = mt.getColumn(id);

			Connection conPlat = lanbeza.getConnection("plat");

			try {
				// Keys carry the in_ prefix of the form fields that doPost reads back.
				js = new JSONObject();
				js.put("object_id", object_id);
				js.put("id", col.getId());
				js.put("in_lname", col.getLname());
				js.put("in_pname", col.getPname());
				js.put("in_data_type", col.getDataType().toString());
				js.put("in_length", col.getLength());
				js.put("in_not_null", col.isNotNull());
				js.put("in_pmk", col.isPrimaryKey());
				js.put("in_default_value", col.getDefaultValue());
				js.put("in_special_set", col.getSpecialSet().getValue());
				
				unitId = col.getUnit();
				
				// The unit becomes a text/value pair only for a non-empty id that UnitFactory
				// accepts as numeric and that resolves to a unit; otherwise an empty pair keeps
				// the field's shape the same for the client.
				if(!unitId.equals("")&&UnitFactory.isNumeric(unitId)) {
					Unit u = UnitFactory.getInstance().getUnit(conPlat,unitId);
					if(u!=null) {
						unit = new JSONValue(CoreUtils.createTextValueJSON(u.getName(), u.getId()));
					}else{
						unit = new JSONValue("{text:'',value:''}");
					}
				}else{
					unit = new JSONValue("{text:'',value:''}");
				}
				 
				js.put("in_unit",unit);
				
				js.put("in_decimal_digits", col.getDecimalDigits());
				js.put("in_serial", col.getColumnIndex());

				// 获取config
				colId = String.valueOf(col.getId());

				for (Attribute ma : mt.getAttributes()) {
					att = ma;
					if (att.getColumnId().equals(colId)) {
						if (cfg == null) {
							cfg = new JSONObject();
						}
						cfg.put(att.getName(), att.getValue());
					}

				}

				if (cfg != null) {
					js.put("cfg", cfg);
					cfg = null;
				}

				JSONObject oprJSON = new JSONObject("{success:true}");
				oprJSON.put("data", js);

				lanbeza.print(oprJSON.toString());

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				conPlat.close();
			}

		} else if (submitType.equals("delete")) {
			String id = lanbeza.getStr("id");

			// Needs both a table id and a column id, otherwise nothing is printed. A BaseException
			// is returned as its own JSON, and metaOnly is passed through to the designer.
			if (!object_id.equals("-1") && !id.equals("")) {
				
				try {
					Connection conPlat = lanbeza.getConnection("plat");
					boolean metaOnly = lanbeza.getStr("metaOnly").equals("true");

					MetaFactory.getObjectDesigner(object_id).dropColumn(conPlat, id, metaOnly, user_id);

					conPlat.close();
				} catch (BaseException e) {
					lanbeza.print(e.toJSONString());
					return;
				}
				lanbeza.print("{success:true}");
			}

		} else if (submitType.equals("move")) {
			String id = lanbeza.getStr("id");
			String off = lanbeza.getStr("off");

			try {
				// off is the shift given to moveColumn; a non-integer off is reported as an error
				// message, and success prints nothing.
				int o = Integer.parseInt(off);
				Connection conPlat = lanbeza.getConnection("plat");
				MetaFactory.getObjectDesigner(object_id).moveColumn(conPlat, id, o, user_id);

				conPlat.close();

			} catch (Exception ex) {
				lanbeza.print("{success:false,message:'" + ex.getMessage() + "'}");
			}

		} else if (submitType.equals("rawcolumns")) {
			// Reads a physical table on the given link that need not be registered, and returns
			// its columns in the same shape as the columns branch, with ids 0 and no special set.
			String pname = lanbeza.getStr("pname");
			String schema = lanbeza.getStr("schema");
			String dbLink = lanbeza.getStr("dbLink");
			int i;

			Connection conLocal = lanbeza.getConnection(dbLink);
			ResultSet rs = null,pkRSet=null;
			try {
				try {
					DatabaseMetaData dbMeta;
					ResultSetMetaData md;				
					dbMeta = conLocal.getMetaData();

					// The table must exist in the named schema, compared ignoring case, before its
					// name is put into the probe query.
					if (!tableExists(dbMeta, schema, pname)) {
						throw new SQLException("table not found: " + schema + "." + pname);
					}

					// The 1=0 filter returns no rows; the query only supplies result-set metadata
					// for the column list.
					String sqlStr = "select * from " + schema + "." + pname + " where 1=0";

					rs = conLocal.createStatement().executeQuery(sqlStr);

					md = rs.getMetaData();

					int dbType= conLocal.getType();
					HashMap commentHash  = new HashMap();
					HashMap constraintHash = new HashMap();
					
					String tableName = "";
					// For Oracle, column comments become logical names, and the table comment up
					// to its first colon becomes tableName, e.g. "Orders:imported" gives "Orders";
					// for other databases tableName stays empty.
					if(dbType==EasyConnection.ORACLE){
						String[][] comments = conLocal.get("select Column_Name,comments  from user_col_comments where Table_Name=?",new String[]{pname});
						String[][] tableComments = conLocal.get("select table_Name,comments  from user_tab_comments where Table_Name=?",new String[]{pname});
						tableName = tableComments[0][1];
						if(tableComments[0][1].indexOf(":")!=-1){
							tableName = tableComments[0][1].substring(0,tableComments[0][1].indexOf(":"));
						}
						for(i=0;i<comments.length;i++){
							commentHash.put(comments[i][0], comments[i][1]);
						}
					}
					try {
						JSONObject form = new JSONObject("{success:true}");
						
						JSONObject data, cfg = new JSONObject(),js = null;
						JSONArray jarr;
						
						int cols, type, len, dec;
						
						// Primary key column names are collected as ",A,B," so that a test for
						// ",NAME," matches whole names only. The key name comes from the first
						// row's JDBC column 6 (PK_NAME), the column names from column 4.
						String pkString = ",";
						pkRSet = dbMeta.getPrimaryKeys(null, null, pname);
						while (pkRSet.next()) {
							if (pkString.length() == 1) {
								cfg.put("primaryKeyName", (String) pkRSet.getObject(6));
							}
							pkString += ((String) pkRSet.getObject(4)) + ",";
						}

						// 添加约束信息
						pkRSet = dbMeta.getImportedKeys(null, null, pname);
						addSet(cfg,pkRSet, true);
						
						pkRSet = dbMeta.getExportedKeys(null, null, pname);
						addSet(cfg,pkRSet, false);
						
						data = new JSONObject();
						form.put("constraintConfig", cfg);

						jarr = new JSONArray();
						
						// The count is raised by one because JDBC numbers columns from 1.
						cols = md.getColumnCount() + 1;
						type = 0;
						len =0;
						dec = 0;
						
						for (i = 1; i < cols; i++) {
							len = md.getPrecision(i);
							dec = md.getScale(i);

							// Types are normalised before mapping: CHAR becomes VARCHAR and STRUCT
							// becomes OTHER; a NUMERIC with precision 0 gets 38 and a negative
							// scale becomes 0; OTHER or BLOB with no length gets 16; any NUMERIC
							// with scale 0 ends up INTEGER. Example: NUMERIC with precision 0 and
							// scale -1 gives length 38, scale 0, type INTEGER.
							type = md.getColumnType(i);									
							if (type == Types.CHAR)
								type = Types.VARCHAR;
							else if (type == Types.STRUCT)
								type = Types.OTHER;
							else if (type == Types.NUMERIC) {
								if (len == 0)
									len = 38;
								if (dec < 0)
									dec = 0;
							}
							if (len < 1 && (type == Types.OTHER|| type == Types.BLOB)) {
								len = 16;
								dec = 0;
							}
							if (type == Types.NUMERIC && dec == 0) {
								type = Types.INTEGER;
							}
							
							String tem = md.getColumnLabel(i);
							
							js = new JSONObject();
							js.put("object_id", 0);
							js.put("id", 0);
							if(dbType==EasyConnection.ORACLE) {
								js.put("lname", (String)commentHash.get(md.getColumnName(i)));
							}else{
								js.put("lname",md.getColumnName(i) );
							}
							js.put("pname", md.getColumnName(i));
							js.put("data_type", DataType.parseDataType(type).toString());
							js.put("length", len);
							// Only columnNullable counts as nullable, so a column whose
							// nullability is unknown is reported as not null.
							js.put("not_null", (md.isNullable(i) != ResultSetMetaData.columnNullable));
							js.put("pmk", (pkString.indexOf("," + md.getColumnName(i) + ",") != -1));
							js.put("default_value", "");
							js.put("special_set", 0);
							js.put("special_set_text", lanbeza.trans("无"));
							js.put("unit", "");
							js.put("decimal_digits", dec);
							js.put("serial", i);

							jarr.put(js);
						}

						data.put("dataItem", jarr);
						data.put("totalCount", jarr.length());

						form.put("data", data);
						form.put("tableName", tableName);

						lanbeza.print(form.toString());

					} catch (Exception ep) {
						ep.printStackTrace();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} 
			} finally {
				try {
					rs.close();
					pkRSet.close();
					conLocal.close();					
				} catch (Exception ex1) {
				}
			}
		}
	}

	/**
	 * A request carrying any submitType is handed to doGet; only a plain save reaches the
	 * column-save path below.
	 */
	@Override
	public void doPost(Lanbeza lanbeza) {
		
		if(!lanbeza.getStr("submitType").equals("")){
			this.doGet(lanbeza);
			return;
		}
		
		HttpSession hs = lanbeza.getSession();
		String user_id = hs.uid;
		
		boolean success = true;
		String info = "";

		String type = lanbeza.getStr("type");
		boolean isNew = lanbeza.getStr("isNew").equals("true");

		Connection conPlat = lanbeza.getConnection("plat");
		
		String object_id = lanbeza.getString("object_id", "-1");
		
		if (object_id.equals("-1")) {
			return;
		}
		ObjectNode moduleNode = ObjectManager.getObject(object_id);
		// The system id from the root ancestor feeds both the id sequence and the designer calls.
		String systemId = moduleNode.upTo(0).getId();
		
		
		// A new column gets its id from SQLUtils.getNextVal; an existing column keeps the posted
		// id.
		String id = (isNew) ? SQLUtils.getNextVal(conPlat, "3", systemId) : lanbeza.getStr("id");
		
		String oid = object_id;

		String serial = lanbeza.getStr("in_serial");

		MetaTableDesigner designer = MetaFactory.getObjectDesigner(object_id);
		String notNull = lanbeza.getStr("in_not_null");
		// Either "true" or "on" counts as a set not-null flag.
		boolean nn = notNull.equals("true")||notNull.equals("on");
		// Row layout passed to the designer: id, logical name, physical name, data type value,
		// length, not-null flag, default, special set, unit, decimal digits, serial; the saveAll
		// loop later rewrites index 0 and 10.
		String[] col = { id,
							lanbeza.getStr("in_lname"),
							lanbeza.getStr("in_pname"),
							String.valueOf(DataType.parseByName(lanbeza.getStr("in_data_type")).getValue()),
							lanbeza.getStr("in_length"),
							String.valueOf(nn),
							lanbeza.getStr("in_default_value"),
							lanbeza.getStr("in_special_set"),
							lanbeza.getStr("in_unit"),
							lanbeza.getStr("in_decimal_digits"),
							serial	};

		String atts[][] = null;
		String cfg = lanbeza.getStr("cfg");

		if (!cfg.equals("")) {
			try {
				ArrayList<String[]> al = new ArrayList<String[]>();
				JSONObject data = new JSONObject(cfg);
				Iterator its = data.keys();
				String key = "";
				while (its.hasNext()) {
					key = (String) its.next();
					
					// Which attribute keys are stored depends on the data type value in col[3].
					// ANNOTATION is always kept. For "12", option_id, INTEGRATE_ID, FULL_PATH and
					// a signflag of "true" are also kept; for "4", sequence, start, step,
					// option_id, INTEGRATE_ID, FULL_PATH and a true signflag. Any other key is
					// dropped. Example: type "12" with keys option_id and start keeps only
					// option_id.
					if (!col[3].equals("12") && !col[3].equals("4") && !key.equals("ANNOTATION")) {
						continue;
					}
					
					if(key.equals("signflag")){
						if(!data.getString(key).equals("true")){
							continue;
						}
					}
					else if(key.equals("ANNOTATION") || key.equals("INTEGRATE_ID") || key.equals("FULL_PATH")){
						
					}
					else if (col[3].equals("12") && !key.equals("option_id")) {
						continue;
					}
					else if(col[3].equals("4")){
						if(!key.equals("sequence") && !key.equals("start") && 
							!key.equals("step") && !key.equals("option_id")){
							continue;
						}
					}
					
					// Each attribute row holds table id, column id, key, the VARCHAR data type
					// value and the value text.
					al.add(new String[] { oid, id, key, String.valueOf(DataType.VARCHAR.getValue()), data.getString(key) });

				}

				if (al.size() > 0) {
					atts = al.toArray(new String[al.size()][]);
				}

			} catch (Exception err) {
				err.printStackTrace();
				success = false;
				info = lanbeza.trans("字典未设");
			}
		}

		try {

			boolean metadataOnly = lanbeza.getStr("metadataOnly").equals("true");

			if (isNew) {
				int idx = lanbeza.getInt("idx", 0);
				designer.addColumn(conPlat, col, atts, metadataOnly, user_id);

			} else {
				designer.alterColumn(conPlat, id, col, atts, metadataOnly, user_id);
				
				// saveAll pushes the same definition to each child of the parent node, found by
				// type code 2, that has a column with the posted physical name. It reuses col and
				// atts after putting in that table's own ids and serial.
				if (type.equals("saveAll")) {

					ObjectNode appNode = ObjectManager.getObject(object_id).getParent();
					
					ObjectNode[] metas = appNode.findAllChildsByType(2);

					for (int i = 0; i < metas.length; i++) {
						MetaTable mt1 = MetaFactory.getObject(metas[i].getId());
						MetaColumn mc = mt1.getColumnByName(lanbeza.getStr("in_pname"));
						if (mc != null) {
							col[0] = mc.getId()+"";
							col[10] = mc.getColumnIndex()+"";
							
							MetaTableDesigner metaDesigner = MetaFactory.getObjectDesigner(metas[i].getId());
							
							if (atts != null) {
								for(int k=0;k<atts.length;k++){
									atts[k][0] = metas[i].getId();
									atts[k][1] = mc.getId()+"";
								}
							}
							
							metaDesigner.alterColumn(conPlat,mc.getId()+"",col,atts,metadataOnly, user_id);
							// Each changed sibling's cached UI and trees are dropped, as for the
							// main table.
							reloadFactory(conPlat, metas[i].getId());
						}
					}

				}
			}
			
			// Cache removal comes after the save, so cached objects are no longer built from the
			// old metadata.
			reloadFactory(conPlat,oid);
			
			MetaFactory.notifyCache(MetaFactory.getMetaTable(object_id));

		} catch (BaseException e) {
			e.printStackTrace();
			lanbeza.print(e.toJSONString());
			return;
		}
		
		lanbeza.print("{success:" + success + ",message:'" + info + "'}");
	}
	
	/**
	 * Returns whether getTables reports a row whose schema and name equal the arguments, ignoring
	 * case; the result set is closed on every path.
	 */
	private boolean tableExists(DatabaseMetaData dbMeta, String schema, String pname) throws SQLException {
		ResultSet trs = dbMeta.getTables(null, schema, pname, null);
		try {
			while (trs.next()) {
				if (schema.equalsIgnoreCase(trs.getString(2)) && pname.equalsIgnoreCase(trs.getString(3))) {
					return true;
				}
			}
		} finally {
			trs.close();
		}
		return false;
	}

	/**
	 * Removes cached objects built on the table: UI programs whose prg_base row names it in tab_id
	 * or tab1_id, and trees whose ctrl_tree row names it in tab_id.
	 */
	public void reloadFactory(Connection conPlat, String oid) {
		
		//1. UI
		String[][] rs = conPlat.get("select object_id from $[plat].prg_base where tab_id=? or tab1_id=?", new String[] { oid, oid });
		if (rs != null && rs.length > 0) {
			for (String[] r : rs) {
				CustomizeFactory.remove(r[0]);
			}
		}
		
		//2. Tree
		rs = conPlat.get("select MODULE_ID from $[plat].ctrl_tree where tab_id=?", new String[] { oid});
		
		if (rs != null && rs.length > 0) {
			TreeFactory tf = TreeFactory.getInstance();
			for (String[] r : rs) {
				tf.remove(r[0]);
			}
		}
		
	}

	/**
	 * Groups the imported or exported key rows by key name into cfg.
	 * 
	 * @param rset
	 * @param isImport
	 */
	public void addSet(JSONObject cfg,ResultSet rset, boolean isImport) {
		// Rows are keyed by JDBC column 12 (FK_NAME). Imports record the referenced table's schema
		// and name (columns 2 and 3), exports the referencing table's (columns 6 and 7). Column
		// lists build up with a leading comma, e.g. a two-column key gives column4 ",A,B" from
		// column 4 and column8 ",X,Y" from column 8. On an error the trace is printed and nothing
		// is added to cfg.
		try {
			JSONObject impKey = new JSONObject();
			JSONObject fk = null;
			String column4, column8;

			while (rset.next()) {
				fk = impKey.optJSONObject(rset.getString(12));
				if (fk == null) {
					fk = new JSONObject();
					fk.put("schema", rset.getString(isImport ? 2:6));
					fk.put("table", rset.getString(isImport ? 3:7));
					
					impKey.put(rset.getString(12), fk);
				}

				column4 = fk.optString("column4");
				column4 += "," + rset.getString(4);
				fk.put("column4", column4);

				column8 = fk.optString("column8");
				column8 += "," + rset.getString(8);
				fk.put("column8", column8);
			}
			
			if (impKey.length() > 0) {
				cfg.put((isImport?"im":"ex") + "portKeys", impKey);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
}

/*
 * Runs data-service requests and returns each result as a string. Each public method first looks
 * up the configured service on the "plat" connection and checks the session with verifyAuth. It
 * then works on the service's source object: a metadata table for the parameter listings, delete,
 * insert, update and download; query ids or a FreeMarker template for query; a Java class for
 * handle; and an extractor for extractSave. The write and query calls gather request values and
 * connections into a Param, fire ServiceEvent hooks before the work, on success and on failure,
 * and release the Param in finally. Responses are JSON objects with a success flag and then
 * params, data or a message, rendered by format.
 */
package com.drariria.workbench.dataservice;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.bi.QueryExtend;
import com.drariria.bi.QueryExtendFactory;
import com.drariria.bi.QuerySearch;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.scraper.Extractor;
import com.drariria.scraper.ExtractorFactory;
import com.drariria.scraper.runtime.Scraper;
import com.drariria.scraper.runtime.ScraperContext;
import com.drariria.scraper.utils.CommonUtil;
import com.drariria.ui.core.input.DataSave;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.NotifyUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import com.drariria.workbench.ObjectManager;
import com.tallelio.query.Query;
import com.evdedex.EFile;
import com.evdedex.core.KingleSystem;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

/**
 * Holds no fields. Every call fetches its own connections and builds its own Param, so nothing
 * carries over from one call to the next.
 */
public class DataEngine {

	/**
	 * @param serviceId 服务标识
	 * @param sessionId
	 * @param type 输出格式
	 * @return
	 */
	public String getDeleteParam(String serviceId, String sessionId, String type){
		// Lists the source table's primary-key columns, one single-key object per column in
		// getPrimaryKeys order, so a table without keys gives an empty params array. Every
		// Exception, including one thrown while formatting, ends in a formatted or empty string
		// and is never passed to the caller.
		String result = "";
		try {
			Connection conPlat = ObjectManager.getConnection("plat");
			// Service lookup and auth go through the platform connection. The table metadata is
			// then fetched from MetaFactory using the service's source object id.
			DataService ds = DataServiceFactory.getInstance().getDataService(conPlat, serviceId);
			boolean auth = ds.verifyAuth(sessionId);
			if (auth) {
				JSONObject datasets = new JSONObject();
				datasets.put("success", true);
				String tableId = ds.getSourceObject();
				MetaTable mt = MetaFactory.getObject(tableId);
				MetaColumn[] pmks = mt.getPrimaryKeys();
			
				JSONArray paramArray = new JSONArray();
				for (int i = 0; i < pmks.length; i++) {
					JSONObject item = new JSONObject();
					// Each value is a readable label for the column, ending with the text of its
					// special-set setting.
					item.put(pmks[i].getPname(), "名称:"+pmks[i].getLname()+";类别："+pmks[i].getLname()+";格式:"+pmks[i].getSpecialSet().toString(null));
					paramArray.put(item);
				}
				datasets.put("params", paramArray);
				result = format(datasets,type);
			} else {
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", "没有该服务访问权限");
				result = format(datasets,type);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", e.getMessage());
				result = format(datasets,type);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * @param serviceId
	 * @param sessionId
	 * @param params 键-值交替的参数
	 * @param type
	 * @return
	 */
	public String delete(String serviceId, String sessionId, String[] params,
			String type)
	{
		// convert2Param runs before the try. An odd-length params array therefore throws Err
		// straight to the caller instead of becoming a formatted failure, and no event fires.
		String result = "";
		Param p = convert2Param(params);
		DataService sv = null;

		try
		{
			Connection conPlat = ObjectManager.getConnection("plat");
			// Every connection added to p is released together by releaseResources in finally,
			// whichever path the call takes.
			p.addConnection("plat",conPlat);
			sv = DataServiceFactory.getInstance().getDataService(conPlat, serviceId);

			boolean auth = sv.verifyAuth(sessionId);
			if (auth) {

				// In auth mode "2" the session's user id goes into p under "userId", so later
				// steps that receive p, including event listeners, can read the caller's user.
				if(sv.getAuthMode().equals("2"))
				{
					p.put("userId", sv.getUserId(sessionId));
				}

				// The check is a case-sensitive substring search of the enabled-method list. A
				// list holding only "batchDelete" does not contain "delete", so it does not enable
				// this call.
				if(sv.getServiceMethod().indexOf("delete")==-1)
				{
					JSONObject datasets = new JSONObject();
					datasets.put("success", false);
					datasets.put("message", "当前服务没有定义可用的delete方法.");
					result = format(datasets,type);
					return result;
				}
				String tableId = sv.getSourceObject();
				MetaTable mt = MetaFactory.getObject(tableId);

				// The delete runs on the connection named by the table's dblink, not on the
				// platform connection.
				Connection conLocal = ObjectManager.getConnection(mt.getDblink());
                p.addConnection("local",conLocal);
                // A BEFORE_DELETE listener that returns false cancels the delete, and the call
                // returns whatever the listener left in p under "result".
                if(!ServiceEvent.fire(serviceId,"BEFORE_DELETE",sv,p)) {
                	return p.getStr("result");
                }
				StringBuilder sql = new StringBuilder(200);
				sql.append("delete from ").append(mt.getName());

				sql.append(CoreUtils.getSqlWhere(p, mt ,true));
                MetaColumn[] pmks = mt.getPrimaryKeys();
                // Key values are bound in primary-key order, so they must line up with the
                // placeholders in the where clause appended above.
                String[] sqlParams = new String[pmks.length];
                for(int i=0;i<pmks.length;i++)
                {
                	sqlParams[i]= p.getStr(pmks[i].getPname());
                }
				conLocal.exec(sql.toString(),sqlParams);
				JSONObject datasets = new JSONObject();
				datasets.put("success", true);
				result = format(datasets,type);
				// The success response is already formatted at this point, but a DELETE_SUCCESS
				// listener that returns false replaces it with p's "result" value.
				if(!ServiceEvent.fire(serviceId,"DELETE_SUCCESS",sv,p)) {
                	return p.getStr("result");
                }
			} else {
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", "没有该服务访问权限");
				result = format(datasets,type);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try{
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", e.getMessage());
				result = format(datasets,type);
			}
			catch(Exception e1) {e1.printStackTrace();}
			// sv is still null here if the service lookup itself threw, so failure listeners can
			// receive a null service. Unless the listener returns false, the formatted error
			// message is returned.
			if(!ServiceEvent.fire(serviceId,"DELETE_FAILURE",sv,p,e)) {
            	return p.getStr("result");
            }
		}
		finally
		{
			p.releaseResources();
		}
		return result;
	}

	/**
	 *
	 * @param serviceId
	 * @param sessionId
	 * @param param
	 * @param data 每行一组主键值
	 * @param type
	 * @return
	 */
	public String batchDelete(String serviceId, String sessionId,
			String[] param, String[][] data, String type)
	{
		// p starts empty instead of being built from param. The values that choose the records
		// come from data, one row of primary-key values per record.
		String result = "";
		Param p = new Param();
		DataService sv = null;

		try
		{   Connection conPlat = ObjectManager.getConnection("plat");
			sv = DataServiceFactory.getInstance().getDataService(conPlat, serviceId);

			boolean auth = sv.verifyAuth(sessionId);
			if (auth) {
				// Here the platform connection joins p only after auth passes, so on an auth
				// failure p holds no connections when it is released.
				p.addConnection("plat",conPlat);
				if(sv.getAuthMode().equals("2"))
				{
					p.put("userId", sv.getUserId(sessionId));
				}
				if(sv.getServiceMethod().indexOf("batchDelete")==-1)
				{
					JSONObject datasets = new JSONObject();
					datasets.put("success", false);
					datasets.put("message", "当前服务没有定义可用的batchDelete方法.");
					result = format(datasets,type);
					return result;
				}
				String tableId = sv.getSourceObject();
				MetaTable mt = MetaFactory.getObject(tableId);

				Connection conLocal = ObjectManager.getConnection(mt.getDblink());
                p.addConnection("local",conLocal);
                if(!ServiceEvent.fire(serviceId,"BEFORE_BATCH_DELETE",sv,p)) {
                	return p.getStr("result");
                }
				StringBuilder sql = new StringBuilder(200);
				sql.append("delete from ").append(mt.getName());

				sql.append(CoreUtils.getSqlWhere(p, mt ,true));
                // The one where-clause statement is executed with the whole data array. Each row
                // is one set of key values, in the same order the single delete binds them.
                conLocal.exec(sql.toString(),data);
				JSONObject datasets = new JSONObject();
				datasets.put("success", true);
				result = format(datasets,type);
				if(!ServiceEvent.fire(serviceId,"BATCH_DELETE_SUCCESS",sv,p)) {
                	return p.getStr("result");
                }
			} else {
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", "没有该服务访问权限");
				result = format(datasets,type);
			}
		}
		catch (Exception e)
		{
			try{
				e.printStackTrace();
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", e.getMessage());
				result = format(datasets,type);
			}
			catch(Exception e1) {
				e1.printStackTrace();
			}
			if(!ServiceEvent.fire(serviceId,"BATCH_DELETE_FAILURE",sv,p,e)) {
            	return p.getStr("result");
            }
		}
		finally
		{
			p.releaseResources();
		}
		return result;
	}

	/**
	 * @param serviceId
	 * @param sessionId
	 * @param type
	 * @return
	 */
	public String getInsertParam(String serviceId, String sessionId, String type) {
		// Lists the columns a caller may supply for an insert: every column whose special set is
		// not one of the settings excluded below, such as auto-increment, creator, operator, date
		// and file-metadata settings. Unlike the other listings, the catch here does not print the
		// exception; it only returns the message.
		String result = "";

		try {
			Connection conPlat = ObjectManager.getConnection("plat");
			DataService ds = DataServiceFactory.getInstance().getDataService(conPlat, serviceId);
			boolean auth = ds.verifyAuth(sessionId);
			if (auth) {
				JSONObject datasets = new JSONObject();
				datasets.put("success", true);
				String tableId = ds.getSourceObject();
				MetaTable mt = MetaFactory.getObject(tableId);
				MetaColumn[] cols = mt.getColumnArray();
				JSONArray paramArray = new JSONArray();
				for (int i = 0; i < cols.length; i++) {
					if (cols[i].getSpecialSet() != SpecialSet.AutoIncrease
							&& cols[i].getSpecialSet() != SpecialSet.CreateDate
							&& cols[i].getSpecialSet() != SpecialSet.CreatorDeptID
							&& cols[i].getSpecialSet() != SpecialSet.CreatorDeptName
							&& cols[i].getSpecialSet() != SpecialSet.CreatorOrgID
							&& cols[i].getSpecialSet() != SpecialSet.CreatorOrgName
							&& cols[i].getSpecialSet() != SpecialSet.CreatorUserID
							&& cols[i].getSpecialSet() != SpecialSet.CreatorUserName
							&& cols[i].getSpecialSet() != SpecialSet.OperatorUserID
							&& cols[i].getSpecialSet() != SpecialSet.OperatorUserName
							&& cols[i].getSpecialSet() != SpecialSet.OperatorDeptID
							&& cols[i].getSpecialSet() != SpecialSet.OperatorDeptName
							&& cols[i].getSpecialSet() != SpecialSet.OperatorOrgID
							&& cols[i].getSpecialSet() != SpecialSet.OperatorOrgName
							&& cols[i].getSpecialSet() != SpecialSet.FileName
							&& cols[i].getSpecialSet() != SpecialSet.FileSize
							&& cols[i].getSpecialSet() != SpecialSet.FileType
							&& cols[i].getSpecialSet() != SpecialSet.RandomString
							&& cols[i].getSpecialSet() != SpecialSet.UpdateDate
							&& cols[i].getSpecialSet() != SpecialSet.VaryRandomString
							&& cols[i].getSpecialSet() != SpecialSet.RelatedUserIdSequence) {
						JSONObject item = new JSONObject();
						item.put(cols[i].getPname(), "名称:"+cols[i].getLname()+";类别："+cols[i].getLname()+";格式:"+cols[i].getSpecialSet().toString(null));
						paramArray.put(item);
					}
				}
				datasets.put("params", paramArray);
				result = format(datasets,type);
			} else {
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", "没有该服务访问权限");
				result = format(datasets,type);
			}
		} catch (Exception e) {
			try {
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", e.getMessage());
				result = format(datasets,type);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		return result;

	}

	/**
	 * @param serviceId
	 * @param sessionId
	 * @param params 键-值交替的参数
	 * @param tempFile 写入BLOB列的文件
	 * @param type
	 * @return
	 */
	public String insert(String serviceId, String sessionId, String[] params,EFile tempFile,String type){
		// The BLOB substitution here runs before BEFORE_INSERT fires, so insert listeners already
		// see the file in p. update fires its BEFORE event first and substitutes afterwards.
		String result = "";
		DataService sv = null;
		Param p = convert2Param(params);
		try {
			Connection conPlat = ObjectManager.getConnection("plat");
			sv = DataServiceFactory.getInstance().getDataService(conPlat, serviceId);
			boolean auth = sv.verifyAuth(sessionId);
			if(auth) {
				p.addConnection("plat",conPlat);
				if(sv.getAuthMode().equals("2"))
				{
					p.put("userId", sv.getUserId(sessionId));
				}
				if(sv.getServiceMethod().indexOf("insert")==-1)
				{
					JSONObject datasets = new JSONObject();
					datasets.put("success", false);
					datasets.put("message", "当前服务没有定义可用的insert方法.");
					result = format(datasets,type);
					return result;
				}
				MetaTable mt = MetaFactory.getMetaTable(sv.getSourceObject());
				// A param key that names a BLOB column acts as a marker, and the value sent with
				// it is replaced by the uploaded file. For example, params ['photo','x'] with
				// photo a BLOB column stores tempFile in photo. This replacement runs even when
				// tempFile is null.
				Iterator<Map.Entry<String, Object>> iter = p.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Object> entry = iter.next();
					String name = entry.getKey();
					MetaColumn col = mt.getColumnByName(name);
					if(col!=null&&col.getDataType() == DataType.BLOB) {
						p.put(name, tempFile);
					}
				}
				// The local connection is put into p before DataSave is built, because DataSave
				// receives p.
				p.addConnection("local",ObjectManager.getConnection(mt.getDblink()));
				if(!ServiceEvent.fire(serviceId,"BEFORE_INSERT",sv,p)) {
                	return p.getStr("result");
                }
				// save(p) writes one record of the table from the values currently in p.
				DataSave d = new DataSave(p,mt);
				d.save(p);
				JSONObject datasets = new JSONObject();
				datasets.put("success", true);
				result = format(datasets,type);
				if(!ServiceEvent.fire(serviceId,"INSERT_SUCCESS",sv,p)) {
                	return p.getStr("result");
                }
			} else {
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", "没有该服务访问权限");
				result = format(datasets,type);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try{
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", e.getMessage());
				result = format(datasets,type);
			}
			catch(Exception e1) {
				e1.printStackTrace();
			}
			if(!ServiceEvent.fire(serviceId,"INSERT_FAILURE",sv,p,e)) {
            	return p.getStr("result");
            }
		}
		finally{
			p.releaseResources();
		}

		return result;
	}

	/**
	 * @param serviceId
	 * @param sessionId
	 * @param params 列名
	 * @param data 每行按params顺序给出的值
	 * @param type
	 * @return
	 */
	public String batchInsert(String serviceId, String sessionId,
			String[] params, String[][] data,String type)
	{
		// One Param serves every row. Each row overwrites the keys named in params, and keys set
		// earlier, such as userId, stay in place.
		String result = "";
		Param p = new Param();
		DataService sv = null;

		try {
			Connection conPlat = ObjectManager.getConnection("plat");
			p.addConnection("plat",conPlat);
			sv = DataServiceFactory.getInstance().getDataService(conPlat, serviceId);
			boolean auth = sv.verifyAuth(sessionId);
			if(auth) {
				if(sv.getAuthMode().equals("2"))
				{
					p.put("userId", sv.getUserId(sessionId));
				}
				if(sv.getServiceMethod().indexOf("batchInsert")==-1)
				{
					JSONObject datasets = new JSONObject();
					datasets.put("success", false);
					datasets.put("message", "当前服务没有定义可用的batchInsert方法.");
					result = format(datasets,type);
					return result;
				}
				MetaTable mt = MetaFactory.getMetaTable(sv.getSourceObject());
				// The connection is added once for the whole batch, and the same DataSave instance
				// saves every row.
				p.addConnection("local",ObjectManager.getConnection(mt.getDblink()));
				if(!ServiceEvent.fire(serviceId,"BEFORE_BATCH_INSERT",sv,p)) {
                	return p.getStr("result");
                }
				DataSave d = new DataSave(p,mt);
				// Row values are read by position against params. For example, params
				// ['name','age'] with data [['a','1'],['b','2']] makes two save calls, the first
				// with name=a and age=1. A row shorter than params throws
				// ArrayIndexOutOfBoundsException after the earlier rows' save calls have run, and
				// extra values in a row are ignored.
				for(String[] row:data)
				{
					for(int i=0;i<params.length;i++)
					{
						p.put(params[i], row[i]);
					}
					d.save(p);
				}
				JSONObject datasets = new JSONObject();
				datasets.put("success", true);
				result = format(datasets,type);
				if(!ServiceEvent.fire(serviceId,"BATCH_INSERT_SUCCESS",sv,p)) {
                	return p.getStr("result");
                }
			} else {
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", "没有该服务访问权限");
				result = format(datasets,type);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try{
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", e.getMessage());
				result = format(datasets,type);
			}
			catch(Exception e1) {
				e1.printStackTrace();
			}
			if(!ServiceEvent.fire(serviceId,"BATCH_INSERT_FAILURE",sv,p,e)) {
            	return p.getStr("result");
            }
		}
		finally{
			p.releaseResources();
		}

		return result;
	}

	/**
	 * @param serviceId
	 * @param sessionId
	 * @param type
	 * @return
	 */
	public String getUpdateParam(String serviceId, String sessionId, String type) {
		// Lists the same columns as getInsertParam except primary keys, then adds the primary
		// keys, so key columns always come last in params.
		String result = "";

		try {
			Connection conPlat = ObjectManager.getConnection("plat");
			DataService ds = DataServiceFactory.getInstance().getDataService(conPlat, serviceId);
			boolean auth = ds.verifyAuth(sessionId);
			if (auth) {
				JSONObject datasets = new JSONObject();
				datasets.put("success", true);
				String tableId = ds.getSourceObject();
				MetaTable mt = MetaFactory.getObject(tableId);
				MetaColumn[] cols = mt.getColumnArray();
				JSONArray paramArray = new JSONArray();
				ArrayList<MetaColumn> colList = new ArrayList<MetaColumn>();
				for (int i = 0; i < cols.length; i++) {
					if (cols[i].isPrimaryKey() == false
							&& cols[i].getSpecialSet() != SpecialSet.AutoIncrease
							&& cols[i].getSpecialSet() != SpecialSet.CreateDate
							&& cols[i].getSpecialSet() != SpecialSet.CreatorDeptID
							&& cols[i].getSpecialSet() != SpecialSet.CreatorDeptName
							&& cols[i].getSpecialSet() != SpecialSet.CreatorOrgID
							&& cols[i].getSpecialSet() != SpecialSet.CreatorOrgName
							&& cols[i].getSpecialSet() != SpecialSet.CreatorUserID
							&& cols[i].getSpecialSet() != SpecialSet.CreatorUserName
							&& cols[i].getSpecialSet() != SpecialSet.OperatorUserID
							&& cols[i].getSpecialSet() != SpecialSet.OperatorUserName
							&& cols[i].getSpecialSet() != SpecialSet.OperatorDeptID
							&& cols[i].getSpecialSet() != SpecialSet.OperatorDeptName
							&& cols[i].getSpecialSet() != SpecialSet.OperatorOrgID
							&& cols[i].getSpecialSet() != SpecialSet.OperatorOrgName
							&& cols[i].getSpecialSet() != SpecialSet.FileName
							&& cols[i].getSpecialSet() != SpecialSet.FileSize
							&& cols[i].getSpecialSet() != SpecialSet.FileType
							&& cols[i].getSpecialSet() != SpecialSet.RandomString
							&& cols[i].getSpecialSet() != SpecialSet.UpdateDate
							&& cols[i].getSpecialSet() != SpecialSet.VaryRandomString
							&& cols[i].getSpecialSet() != SpecialSet.RelatedUserIdSequence) {
						colList.add(cols[i]);
					}
				}
				// primary keys are listed after the updatable columns
				for (int i = 0; i < cols.length; i++) {
					if (cols[i].isPrimaryKey()) {
						colList.add(cols[i]);
					}
				}
				MetaColumn[] colArray = new MetaColumn[colList.size()];
				colList.toArray(colArray);


				for (int i = 0; i < colArray.length; i++) {
					JSONObject item = new JSONObject();
					item.put(colArray[i].getPname(), "名称:"+colArray[i].getLname()+";类别："+colArray[i].getLname()+";格式:"+colArray[i].getSpecialSet().toString(null));
					paramArray.put(item);
				}
				datasets.put("params", paramArray);
				result = format(datasets,type);
			} else {
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", "没有该服务访问权限");
				result = format(datasets,type);
			}
		} catch (Exception e) {
			try {
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", e.getMessage());
				result = format(datasets,type);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		return result;

	}

	/**
	 * Updates one record of the source table from key-value params. When tempFile is present, it
	 * replaces the value of any param that names a BLOB column. BEFORE_UPDATE listeners see the
	 * params before that replacement, and a null tempFile leaves BLOB params as sent. Failure
	 * handling and event firing follow delete.
	 */
	public String update(String serviceId, String sessionId, String[] params,EFile tempFile,String type){
		String result = "";
		Param p = convert2Param(params);
		DataService sv = null;
		try {
			Connection conPlat = ObjectManager.getConnection("plat");
			p.addConnection("plat",conPlat);
			sv = DataServiceFactory.getInstance().getDataService(conPlat, serviceId);

			boolean auth = sv.verifyAuth(sessionId);
			if(auth)
			{
				if(sv.getAuthMode().equals("2"))
				{
					p.put("userId", sv.getUserId(sessionId));
				}
				if(sv.getServiceMethod().indexOf("update")==-1)
				{
					JSONObject datasets = new JSONObject();
					datasets.put("success", false);
					datasets.put("message", "当前服务没有定义可用的update方法.");
					result = format(datasets,type);
					return result;
				}
				MetaTable mt = MetaFactory.getMetaTable(sv.getSourceObject());
				p.addConnection("local",ObjectManager.getConnection(mt.getDblink()));
				if(!ServiceEvent.fire(serviceId,"BEFORE_UPDATE",sv,p)) {
                	return p.getStr("result");
                }
				Iterator<Map.Entry<String, Object>> iter = p.entrySet().iterator();
				if(tempFile!=null) {
					while (iter.hasNext()) {
						Map.Entry<String, Object> entry = iter.next();
						String name = entry.getKey();
						MetaColumn col = mt.getColumnByName(name);
						if(col!=null&&col.getDataType() == DataType.BLOB) {
							p.put(name, tempFile);
						}
					}
				}
				DataSave d = new DataSave(p,mt);
				d.update(p);
				JSONObject datasets = new JSONObject();
				datasets.put("success", true);
				result = format(datasets,type);
				if(!ServiceEvent.fire(serviceId,"UPDATE_SUCCESS",sv,p)) {
                	return p.getStr("result");
                }
			} else {
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", "没有该服务访问权限");
				result = format(datasets,type);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try{
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", e.getMessage());
				result = format(datasets,type);
			}
			catch(Exception e1) {
				e1.printStackTrace();
			}
			if(!ServiceEvent.fire(serviceId,"UPDATE_FAILURE",sv,p,e)) {
            	return p.getStr("result");
            }

		}
		finally{
			p.releaseResources();
		}

		return result;
	}
	/**
	 * @param serviceId
	 * @param sessionId
	 * @param params 列名
	 * @param data 每行按params顺序给出的值
	 * @param type
	 * @return
	 */
	public String batchUpdate(String serviceId, String sessionId, String[] params,
			String[][] data,String type) {
		// Uses the same row-by-row pattern as batchInsert but calls update for each row, reusing
		// one Param and one DataSave.
		String result = "";
		Param p = new Param();
		DataService sv = null;

		try {
			Connection conPlat = ObjectManager.getConnection("plat");
			p.addConnection("plat",conPlat);
			sv = DataServiceFactory.getInstance().getDataService(conPlat, serviceId);


			boolean auth = sv.verifyAuth(sessionId);
			if(auth) {
				if(sv.getServiceMethod().indexOf("batchUpdate")==-1)
				{
					JSONObject datasets = new JSONObject();
					datasets.put("success", false);
					datasets.put("message", "当前服务没有定义可用的batchUpdate方法.");
					result = format(datasets,type);
					return result;
				}
				MetaTable mt = MetaFactory.getMetaTable(sv.getSourceObject());
				p.addConnection("local",ObjectManager.getConnection(mt.getDblink()));
				if(!ServiceEvent.fire(serviceId,"BEFORE_BATCH_UPDATE",sv,p)) {
                	return p.getStr("result");
                }
				DataSave d = new DataSave(p,mt);
				// A row shorter than params throws partway through the loop, after the rows before
				// it have already been passed to update.
				for(String[] row:data)
				{
					for(int i=0;i<params.length;i++)
					{
						p.put(params[i], row[i]);
					}
					d.update(p);
				}
				JSONObject datasets = new JSONObject();
				datasets.put("success", true);
				result = format(datasets,type);
				if(!ServiceEvent.fire(serviceId,"BATCH_UPDATE_SUCCESS",sv,p)) {
                	return p.getStr("result");
                }
			} else {
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", "没有该服务访问权限");
				result = format(datasets,type);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try{
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", e.getMessage());
				result = format(datasets,type);
			}
			catch(Exception e1) {
				e1.printStackTrace();
			}
			if(!ServiceEvent.fire(serviceId,"BATCH_UPDATE_FAILURE",sv,p,e)) {
            	return p.getStr("result");
            }
		}
		finally{
			p.releaseResources();
		}

		return result;
	}

	/**
	 * @param serviceId
	 * @param sessionId
	 * @param type
	 * @return
	 */
	public String getQueryParam(String serviceId, String sessionId, String type) {
		// Data pattern "2" means the service is described by a FreeMarker template stored in
		// data_service.format_template. Any other pattern uses the query ids configured as the
		// service's data sources. Both paths pass the query ids to combinParam, which builds the
		// response.
		String result = "";

		try {
			Connection conPlat = ObjectManager.getConnection("plat");
			DataService ds = DataServiceFactory.getInstance().getDataService(conPlat, serviceId);
			boolean auth = ds.verifyAuth(sessionId);
			if (auth) {
				String messageType = ds.getDataPattern();
				if (messageType.equals("2")) {
					String replacedContent = "";
					String sql = "select format_template from $[plat].data_service where object_id=?";
					String[] row = conPlat.getRow(sql, new String[]{ds.getObjectId()});
					// A missing row, an empty row or an empty template all give the 未设定服务格式
					// failure response.
					if ( row == null || row.length == 0 || row[0].length() == 0) {
						JSONObject datasets = new JSONObject();
						datasets.put("success", false);
						datasets.put("message", "未设定服务格式");
						result = format(datasets,type);
						return result;
					} else {
						Configuration cfg = new Configuration();
						cfg.setObjectWrapper(new DefaultObjectWrapper());
						Reader reader = new StringReader(row[0]);

						// parsed only to validate the template
						new Template("notifyText", reader,cfg);

						// The query ids are taken from the template text by
						// NotifyUtils.getQueryArray, the same helper query uses in template mode.
						String[] queryArr = NotifyUtils.getQueryArray(row[0]);
						result = combinParam(conPlat, queryArr, type);
					}

				} else {

					QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
					JSONArray dataset = new JSONArray();

					Connection conLocal = null;
					String[] queryArray = new String[ds.getDataSouces().size()];
					ds.getDataSouces().toArray(queryArray);
					// Each configured data source id is treated as a query id when the listing is
					// built.
					result = combinParam(conPlat, queryArray, type);
				}
			} else {
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", "没有该服务访问权限");
				result = format(datasets,type);
			}

		} catch (Exception e) {
			e.printStackTrace();
			try {
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", e.getMessage());
				result = format(datasets,type);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Merges the search columns of all given queries into one params list. Rows with no entries
	 * are dropped. A column is kept only if neither its id at index 0 nor its name at index 1
	 * appeared earlier, so the first query to declare a field wins. Each kept column becomes a
	 * name→"类别：<type>;" entry, with the type taken from index 4 by DataType.parseByValue. On any
	 * exception the trace is printed and an empty string is returned.
	 */
	private String combinParam(Connection conPlat,String[] queryArr, String type) {
		String result = "";
		try {
			JSONObject datasets = new JSONObject();
			datasets.put("success", true);
			ArrayList<String[]> scolumList = new ArrayList<String[]>();
			int totalNum = 0;
			for (int i = 0; i < queryArr.length; i++) {
				String query_id = queryArr[i];

				QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
				QueryExtend QE = queryEF.getQueryExtend(conPlat, query_id);
				QuerySearch qs = QE.getQuerySearch(conPlat, true);

				String[][] scolum = qs.getSearchColum();
				if (scolum.length > 0) {
					for (int j = 0; j < scolum.length; j++) {
						if(scolum[j].length!=0) {
							totalNum++;
							scolumList.add(scolum[j]);
						}
					}
				}

			}
			// totalNum counts exactly the rows added to scolumList, so toArray fills the array it
			// is given.
			String[][] scolumArray = new String[totalNum][];
			scolumList.toArray(scolumArray);
			ArrayList<String[]> list = new ArrayList<String[]>();
			ArrayList<String> seenIds = new ArrayList<String>();
			ArrayList<String> seenNames = new ArrayList<String>();
			// skip search columns whose id or name was already collected
			for (int i = 0; i < scolumArray.length; i++) {
				// Example: rows [c1,age,…] and then [c2,age,…] keep only the first, because the
				// name age was already seen. A later [c1,height,…] is also dropped because it
				// reuses the id c1.
				if (!seenIds.contains(scolumArray[i][0]) && !seenNames.contains(scolumArray[i][1])) {
					seenIds.add(scolumArray[i][0]);
					seenNames.add(scolumArray[i][1]);
					list.add(scolumArray[i]);
				}
			}
			String[][] arr = new String[list.size()][];
			list.toArray(arr);
			JSONArray paramArray = new JSONArray();
			for (int i = 0; i < arr.length; i++) {

				JSONObject item = new JSONObject();
				item.put(arr[i][1], "类别："+DataType.parseByValue(arr[i][4]).name()+";");
				paramArray.put(item);
			}
			datasets.put("params", paramArray);
			result = format(datasets, type);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 按服务配置的查询输出结果,配置了多个查询时输出多个表
	 *
	 * @param serviceId
	 * @param sessionId
	 * @param params 键-值交替的参数
	 * @return
	 */
	public String query(String serviceId, String sessionId, String[] params)
	{
		// The success and auth-failure responses here are formatted by the service itself through
		// ds.format, while an exception is always formatted as JSON. convert2Map runs before the
		// try, so null params are accepted, but an odd-length array throws Err to the caller.
		String result = "";
		DataService ds = null;
		Param p = new Param();
		String messageType="1";
		Map paramMap = convert2Map(params);
		try {
			Connection conPlat = ObjectManager.getConnection("plat");
			p.addConnection("plat",conPlat);
			ds = DataServiceFactory.getInstance().getDataService(conPlat, serviceId);

			boolean auth = ds.verifyAuth(sessionId);
			if (auth) {
				  messageType = ds.getDataPattern();
				if(ds.getAuthMode().equals("2")) {
					p.put("userId", ds.getUserId(sessionId));
				}
				// BEFORE_QUERY listeners get paramMap as well as p. The request values live only
				// in paramMap, while p carries the connections and userId.
				if(!ServiceEvent.fire(serviceId,"BEFORE_QUERY",ds,p,paramMap)) {
                	return p.getStr("result");
                }
				if (!messageType.equals("2")) {

					QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
					Connection conLocal = null;
					JSONObject datasets = new JSONObject();
					JSONArray dataset = new JSONArray();
					// Each configured query runs on the connection named by its own server, and
					// that connection is added to p so it is released with the others.
					for(String queryId:ds.getDataSouces()) {
						JSONObject table = new JSONObject();
						QueryExtend QE = queryEF.getQueryExtend(conPlat, queryId);
						Query query = QE.getQuery();
						String server = QE.getServer(conPlat, queryId);
						conLocal = ObjectManager.getConnection(server);
                        p.addConnection(server,conLocal);
						String[] title = query.getCells();
						// The SQL is built from the cell names as getCells returns them. Only
						// afterwards are those names replaced in place by ds.trans output names,
						// which become the JSON keys.
						String sql = QE.parseSql(p,conLocal, title, paramMap);
						for(int i=0;i<title.length;i++) {
							title[i] = ds.trans(queryId, title[i]);
						}
						// parseSql has already received paramMap, so get is called with no bind
						// values.
						String[][] resultSet = conLocal.get(sql, null);
						JSONArray rows = new JSONArray();
						for (String[] r : resultSet) {
							JSONObject row = new JSONObject();
							// Cells map to titles by position, so a result row must not have more
							// columns than getCells returned.
							for (int j = 0; j < r.length; j++) {
								row.put(title[j], r[j]);
							}
							rows.put(row);
						}
						// Each query adds one single-key object to data, in data-source order.
						// Example result: {"success":true,"data":[{"Orders":[{"Id":"1"}]}]}.
						table.put(ds.transQuery(queryId), rows);
						dataset.put(table);
						datasets.put("data", dataset);
					}
					datasets.put("success", true);
					result = ds.format(datasets);

				}  else {
					String replacedContent = "";
					String sql = "select format_template from $[plat].data_service where object_id=?";
					String[] row = conPlat.getRow(sql, new String[]{ds.getObjectId()});
					if ( row == null || row.length == 0 || row[0].length() == 0) {
						JSONObject datasets = new JSONObject();
						datasets.put("success", false);
						datasets.put("message", "未设定服务格式");
						result = ds.format(datasets);
						return result;
					} else {
						Configuration cfg = new Configuration();
						cfg.setObjectWrapper(new DefaultObjectWrapper());
						Reader reader = new StringReader(row[0]);

						// In template mode the template is rendered with the model from
						// NotifyUtils.getQueryHash, built from the template's query ids and
						// paramMap. The rendered text is returned as it is, without ds.format.
						Template template = new Template("notifyText", reader,cfg);

						String[] queryArray = NotifyUtils.getQueryArray(row[0]);
						Map root = new HashMap();
						root = NotifyUtils.getQueryHash(p,conPlat, paramMap, queryArray, root);
						try {

							StringWriter out = new StringWriter();
							template.process(root, out);
							replacedContent = out.toString();
						} catch (Exception e) {
							e.printStackTrace();
							// Rethrowing lets the outer catch build the JSON failure response and
							// fire QUERY_FAILURE.
							throw e;
						}
						result = replacedContent;
					}
				}
				// QUERY_SUCCESS fires after either mode has set result, and a false return
				// replaces result with p's "result" value.
				if(!ServiceEvent.fire(serviceId,"QUERY_SUCCESS",ds,p)) {
                	return p.getStr("result");
                }
			} else {
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", "没有该服务访问权限");
				result = ds.format(datasets);
			}

		} catch (Exception e) {
			e.printStackTrace();
			try {
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", e.getMessage());
				result = format(datasets,"json");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if(!ServiceEvent.fire(serviceId,"QUERY_FAILURE",ds,p,e)) {
            	return p.getStr("result");
            }
		}
		finally {
			p.releaseResources();
		}
		return result;
	}
	/**
	 * <p>描述: 将平铺式参数转为以键为关键字的Map</p>
	 *
	 * @param params 键-值交替的参数,可为null
	 *
	 * @return 对应的HashMap
	 */
	@SuppressWarnings("unchecked")
	static HashMap<String, String> convert2Map(String[] params)
	{
		// Pairs each even-index key with the value after it. For example, ['a','1','a','2'] gives
		// {a=2} because a repeated key keeps its last value, while ['a','1','b'] throws Err for
		// its odd length.
		HashMap<String, String> p = new HashMap<String, String>();
		if (params == null)
		{
			return p;
		}
		if (params.length % 2 == 1)
		{
			throw new Err(Err.OPERATION_ERROR,
					"传入参数应该为键-值构成的参数,如['name','张三','age','40'],请根据具体的语言环境构建List来调用");
		}
		for (int i = 0; i < params.length; i += 2)
			p.put(params[i], params[i + 1]);
		return p;
	}

	/**
	 * <p>描述: 格式化输出.</p>
	 *
	 * @param json 输入
	 * @param messageType 输出格式,"1"或"xml"输出xml,其他输出json
	 *
	 * @return String
	 */
	@SuppressWarnings("unchecked")
	public static String format(JSONObject json, String messageType)
	{
		// XML output wraps XML.toString(json) in a root element under a GBK declaration. For
		// example, {"success":true} becomes the declaration, then <root>, <success>true</success>
		// and </root>. A JSONException gives an empty string, and a null messageType throws
		// NullPointerException, which is not caught here.
		String result = null;
		try
		{
			if (messageType.equals("1") || messageType.equals("xml"))
			{
				result = "<?xml version=\"1.0\" encoding=\"GBK\"?>\n"
						+ "<root>\n" + XML.toString(json) + "</root>\n";
			}
			else
			{
				result = json.toString();
			}
		}
		catch (JSONException e)
		{
			result = "";
		}
		return result;
	}

	/**
	 * <p>描述: 将平铺式参数转为Param.</p>
	 *
	 * @param params 键-值交替的参数
	 *
	 * @return Param
	 */
	public static Param convert2Param(String[] params)
	{
		// Pairs values the same way as convert2Map but stores them in a Param. A null array throws
		// NullPointerException at params.length instead of giving an empty result.
		if (params.length % 2 == 1)
		{
			throw new Err(Err.OPERATION_ERROR,
					"传入参数应该为键-值构成的参数,如['name','张三','age','40'],请根据具体的语言环境构建List来调用");
		}
		Param p = new Param();
		for (int i = 0; i < params.length; i += 2)
			p.put(params[i], params[i + 1]);

		return p;
	}

	/**
	 * 返回定制参数,由服务配置的Java类提供
	 *
	 * @param serviceId
	 * @param sessionId
	 * @param type
	 * @return
	 */
	public String getHandleParam(String serviceId, String sessionId, String type) {
		// The service's source object is a fully qualified class name. The class is loaded by
		// reflection, must implement ServiceImplementor and have an accessible no-argument
		// constructor, and a new instance answers each call. Load, construction and cast failures
		// come back as formatted failure messages.
		String result = "";
		try {

			Connection conPlat = ObjectManager.getConnection("plat");
			DataService ds = DataServiceFactory.getInstance().getDataService(conPlat, serviceId);
			boolean auth = ds.verifyAuth(sessionId);
			if (auth) {
				String cName = ds.getSourceObject();
				if (cName == null || cName.trim().length() == 0) {
					JSONObject datasets = new JSONObject();
					datasets.put("success", false);
					datasets.put("message", "定制错误,需要定义处理此调用的Java类");
					result = format(datasets, type);
					return result;
				} else {
					// Trimming stops leading or trailing spaces in the configured value from
					// making Class.forName fail.
					cName = cName.trim();
					ServiceImplementor si = (ServiceImplementor) Class.forName(
							cName).newInstance();
					result = si.getParam(type);
					return result;
				}
			} else {
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", "没有该服务访问权限");
				result = format(datasets, type);
			}
		} catch (Exception e) {
			// result takes the raw message first, so it still holds something if building the
			// formatted failure also fails.
			result = e.getMessage();
			try {
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", e.getMessage());
				result = format(datasets, type);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * 定义了远程调用实际处理的方法
	 *
	 * @param serviceId
	 * @param sessionId
	 * @param params 键-值交替的参数
	 * @param data
	 * @return
	 */
	public String handle(String serviceId, String sessionId, String[] params,
			String data) {
		// Responses here are JSON strings from toString, with no format choice. Exceptions are not
		// turned into responses: Err.parse converts them and they are thrown to the caller after p
		// is released. An odd-length params array throws before the try.
		String result = "";
		Param p = convert2Param(params);
		DataService sv = null;
		try {
			Connection conPlat = ObjectManager.getConnection("plat");
			p.addConnection("plat", conPlat);
			sv = DataServiceFactory.getInstance().getDataService(conPlat, serviceId);

			boolean auth = sv.verifyAuth(sessionId);
			if (auth) {
				String cName = sv.getSourceObject();
				if (cName == null || cName.trim().length() == 0) {
					JSONObject datasets = new JSONObject();
					datasets.put("success", false);
					datasets.put("message", "定制错误,需要定义处理此调用的Java类");
					result = datasets.toString();
					return result;
				} else {
					cName = cName.trim();
					ServiceImplementor si = (ServiceImplementor) Class.forName(
							cName).newInstance();
					// The implementor gets p, which holds the request values and the plat
					// connection, together with the raw data string, and its return value becomes
					// the response.
					result = si.deal(p, data);
					return result;
				}
			} else {
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", "没有该服务访问权限");
				result = datasets.toString();
			}
		} catch (Exception e) {
			throw Err.parse(e);
		} finally {
			p.releaseResources();
		}

		return result;
	}

	/**
	 * 用服务配置的抓取器解析上传文件
	 *
	 * @param serviceId
	 * @param sessionId
	 * @param type
	 * @param tempFile
	 * @return
	 */
	public String extractSave(String serviceId,String sessionId, String type, EFile tempFile) {
		// The service's source object names an extractor. The uploaded file's text is passed to
		// its scraper as the variable FileXml, along with searchName and, in auth mode "2",
		// userId. The response is the scraper's "result" variable as a string. Responses are JSON
		// strings whatever type is, and no ServiceEvent fires.
		String result = "";
		DataService sv = null;
		try {
			Connection conPlat = ObjectManager.getConnection("plat");
			sv = DataServiceFactory.getInstance().getDataService(conPlat, serviceId);
			boolean auth = sv.verifyAuth(sessionId);
			if (auth) {
				String scraperID = sv.getSourceObject();
				ExtractorFactory EF = ExtractorFactory.getInstance();
				Extractor extractor = EF.getExtractor(conPlat, scraperID);
				String workingDir = KingleSystem.getTempDirectory();
	    		// The extractor is initialised in the system temp directory before its scraper and
	    		// context are fetched and filled.
	    		extractor.init(workingDir);
	    		Scraper scraper = extractor.getScraper();
	    		String searchName = extractor.getName();
	            ScraperContext sct = scraper.getContext();
	            sct.setVar("searchName", searchName);
	            if(sv.getAuthMode().equals("2"))
				{
	            	sct.setVar("userId", sv.getUserId(sessionId));
				}
	            scraper.setObjectId(extractor.getScraper().getObjectId());
	            // The whole file is read into one string using the charset from the scraper's
	            // configuration.
	            String content = CommonUtil.readStringFromFile(tempFile.getFile(), scraper.getConfiguration()
	                    .getCharset());
	            sct.setVar("FileXml", content);
	            scraper.setDebug(false);
	            scraper.execute();
				// Any exception, including one raised here, becomes a JSON failure whose message
				// is prefixed with 错误：.
				result = sct.get("result").toString();
			} else {
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", "没有该服务访问权限");
				result = datasets.toString();
			}
		} catch (Exception e) {
			try {
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", "错误："+e.getMessage());
				result = datasets.toString();
			} catch (Exception e1) {
			}
		}
		return result;
	}

	/**
	 * @param serviceId
	 * @param sessionId
	 * @param type
	 * @return
	 */
	public String getDownloadParam(String serviceId, String sessionId,
			String type) {
		// Returns the same primary-key listing as getDeleteParam, because download also selects
		// its record by primary-key values.
		String result = "";
		try {
			Connection conPlat = ObjectManager.getConnection("plat");
			DataService ds = DataServiceFactory.getInstance().getDataService(conPlat, serviceId);
			boolean auth = ds.verifyAuth(sessionId);
			if (auth) {
				JSONObject datasets = new JSONObject();
				datasets.put("success", true);
				String tableId = ds.getSourceObject();
				MetaTable mt = MetaFactory.getObject(tableId);
				MetaColumn[] pmks = mt.getPrimaryKeys();

				JSONArray paramArray = new JSONArray();
				String[] sqlParams = new String[pmks.length];
				for (int i = 0; i < pmks.length; i++) {
					JSONObject item = new JSONObject();
					item.put(pmks[i].getPname(),
							"名称:" + pmks[i].getLname() + ";类别："
									+ pmks[i].getLname() + ";格式:"
									+ pmks[i].getSpecialSet().toString(null));
					paramArray.put(item);
				}
				datasets.put("params", paramArray);
				result = format(datasets, type);
			} else {
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", "没有该服务访问权限");
				result = format(datasets, type);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				JSONObject datasets = new JSONObject();
				datasets.put("success", false);
				datasets.put("message", e.getMessage());
				result = format(datasets, type);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Returns the file stored in the first BLOB column of the record chosen by the primary-key
	 * params, wrapped in a DataHandler over a FileDataSource. It returns null when auth fails,
	 * when download is not among the service methods, or when any exception occurs. No
	 * ServiceEvent fires.
	 */
	public DataHandler download(String serviceId,String sessionId,String[] params,String type)
	{
		Param p = convert2Param(params);
		DataService sv = null;
		try {
			Connection conPlat = ObjectManager.getConnection("plat");
			p.addConnection("plat",conPlat);
			sv = DataServiceFactory.getInstance().getDataService(conPlat, serviceId);

			boolean auth = sv.verifyAuth(sessionId);
			if(auth){
				if(sv.getServiceMethod().indexOf("download")==-1)
				{
					return null;
				}
				String tableId = sv.getSourceObject();
				MetaTable mt = MetaFactory.getObject(tableId);

				Connection conLocal = ObjectManager.getConnection(mt.getDblink());
                p.addConnection("local",conLocal);
				p.entrySet().iterator();
				MetaColumn[] cs = mt.getColumnArray();
				String fileFieldName ="";
				// the first BLOB column holds the file
				for(int i=0;i<cs.length;i++)
				{
					if(cs[i].getDataType() == DataType.BLOB){
						fileFieldName = cs[i].getPname();
						break;
					}
				}
				StringBuilder sql = new StringBuilder(200);
				sql.append("select ").append(fileFieldName);
				sql.append(" from ").append(mt.getName());

				// The where clause comes from the same helper delete uses, and the key values are
				// bound in primary-key order.
				sql.append(CoreUtils.getSqlWhere(p, mt ,true));

                MetaColumn[] pmks = mt.getPrimaryKeys();
                String[] sqlParams = new String[pmks.length];
                for(int i=0;i<pmks.length;i++)
                {
                	sqlParams[i]= p.getStr(pmks[i].getPname());
                }

				// The single selected column comes back at index 0 and is cast to EFile, and that
				// EFile's file backs the returned handler.
				Object[] o = conLocal.getLarge(sql.toString(),sqlParams);
				EFile file = (EFile)o[0];
				DataHandler dataHandler = new DataHandler(new FileDataSource(file.getFile()));
				return dataHandler;
			}else{
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			p.releaseResources();
		}
		return null;
	}

}

/*
 * Implements the data service by forwarding each call to a DataEngine held by the instance. Only
 * insert, update and extractSave add work of their own. When an attachment arrives, they copy it
 * into a new EFile tagged with file-name and content-type attributes, and hand that file to the
 * engine instead of the DataHandler. For insert and update the file name is not sent separately
 * but read from params. It is the value of the first param whose name is a BLOB column of the
 * service's source table, looked up through the plat connection.
 */
package com.drariria.workbench.dataservice;

import com.drariria.Connection;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Files;
import com.drariria.workbench.ObjectManager;
import com.evdedex.EFile;

import java.util.Iterator;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.internet.MimeUtility;

public class DataWSImpl implements DataWS {
	/**
	 * Created once per implementation instance and used by every call, so whatever the engine
	 * keeps is shared across the requests this object serves.
	 */
	private DataEngine engine = null;
	public DataWSImpl() {
		engine = new DataEngine();
	}
	
	@Override
	public String getDeleteParam(String serviceId, String sessionId, String type) {
		return engine.getDeleteParam(serviceId, sessionId, type);
	}

	@Override
	public String  delete(String serviceId, String sessionId, String[] params,String type) {	
		return	engine.delete(serviceId,sessionId,params,type);
		
	}
	@Override
	public String batchDelete(String serviceId, String sessionId, String[] param, String[][] data,String type) {
		return engine.batchDelete(serviceId, sessionId, param, data, type);
	}
	@Override
	public String getInsertParam(String serviceId, String sessionId, String type) {
		return engine.getInsertParam(serviceId, sessionId, type);
	}

	@Override
	public String insert(String serviceId, String sessionId, String[] params, DataHandler dataHandler,String type){
		// Always created, even without an attachment, so the engine receives an empty file rather
		// than null.
		EFile tempFile = new EFile();
		if(dataHandler!=null){
			try{
				Param p = DataEngine.convert2Param(params);
				Connection conPlat = ObjectManager.getConnection("plat");
				DataService sv = DataServiceFactory.getInstance().getDataService(conPlat, serviceId);
				MetaTable mt = MetaFactory.getMetaTable(sv.getSourceObject());
				String fileName = "";
				// Only the first BLOB match counts, in the iteration order of Param. With two BLOB
				// params, say photo and scan, that order decides which name wins. If no param maps
				// to a BLOB column, fileName stays empty.
				Iterator<Map.Entry<String, Object>> iter = p.entrySet().iterator();
				while (iter.hasNext()) {
				    Map.Entry<String, Object> entry = iter.next();
				    String name = entry.getKey();
				    MetaColumn col = mt.getColumnByName(name);
				    if (col != null && col.getDataType() == DataType.BLOB) {
			            fileName = p.getStr(name);
			            break;
				    }
				}
				// Undoes MIME encoded-word encoding that clients may apply to non-ASCII names;
				// plain names come back unchanged.
				fileName = MimeUtility.decodeText(fileName);// 解决DataHandler中的字符乱码问题
				tempFile.setAttribute("file-name", fileName);
				tempFile.setAttribute("content-type", dataHandler.getContentType());
				Files.copyRange(dataHandler.getInputStream(), tempFile.getOutputStream(), 4096);	
			}catch (Exception e){
				// Any failure here (service lookup, metadata, decoding or copying) aborts the call
				// before the engine is reached and surfaces to the caller as a runtime exception.
				throw new RuntimeException(e);
			}
		}
		return engine.insert(serviceId, sessionId, params, tempFile,type);			
	}

	@Override
	public String batchInsert(String serviceId,String sessionId, String[] params, String[][] data,String type) {		
		return engine.batchInsert(serviceId, sessionId, params, data, type);
	}

	@Override
	public String getUpdateParam(String serviceId, String sessionId, String type) {	
		return engine.getUpdateParam(serviceId, sessionId, type);
	}

	@Override
	public String update(String serviceId, String sessionId, String[] params,DataHandler dataHandler,String type)  {		
		// Same attachment handling as insert, then forwarded to engine.update; a change to the
		// BLOB lookup in one method must be made in the other as well.
		EFile tempFile = new EFile();
		if(dataHandler!=null){
			 try{
				Param p = DataEngine.convert2Param(params);
				Connection conPlat = ObjectManager.getConnection("plat");
				DataService sv = DataServiceFactory.getInstance().getDataService(conPlat, serviceId);
				MetaTable mt = MetaFactory.getMetaTable(sv.getSourceObject());
				String fileName = "";
				Iterator<Map.Entry<String, Object>> iter = p.entrySet().iterator();
				while (iter.hasNext()) {
				    Map.Entry<String, Object> entry = iter.next();
				    String name = entry.getKey();
				    MetaColumn col = mt.getColumnByName(name);
				    if (col != null && col.getDataType() == DataType.BLOB) {
			            fileName = p.getStr(name);
			            break;
				    }
				}
				fileName = MimeUtility.decodeText(fileName);// 解决DataHandler中的字符乱码问题
				tempFile.setAttribute("file-name", fileName);
				tempFile.setAttribute("content-type", dataHandler.getContentType());
				Files.copyRange(dataHandler.getInputStream(), tempFile.getOutputStream(), 4096);	
			}catch (Exception e){
				throw new RuntimeException(e);
			}
		}
		return engine.update(serviceId, sessionId, params, tempFile,type);
	}
	
	@Override
	public String batchUpdate(String serviceId, String sessionId, String[] params, String[][] data,String type) {
		return engine.batchUpdate(serviceId, sessionId, params, data, type);
	}

	@Override
	public String getQueryParam(String serviceId, String sessionId, String type) {			
		return engine.getQueryParam(serviceId, sessionId, type);
	}

	@Override
	public String query(String serviceId,String sessionId,String[] params) {		
		return engine.query(serviceId, sessionId, params);
	}

	@Override
	public String getHandleParam(String serviceId, String sessionId,String type) {
		return engine.getHandleParam(serviceId, sessionId, type);
	}

	@Override
	public String handle(String serviceId, String sessionId, String[] params,String data){
		return engine.handle(serviceId, sessionId, params, data);
	}
	
	/**
	 * Unlike insert, the file name comes from the fileName argument, is still decoded, and needs
	 * no metadata lookup.
	 */
	@Override
	public String extractSave(String serviceId,String sessionId,DataHandler dataHandler,String fileName,String type)  {		
		EFile tempFile = new EFile();
		if (dataHandler != null) {
			try {
				fileName = MimeUtility.decodeText(fileName);// 解决DataHandler中的字符乱码问题
				tempFile.setAttribute("file-name", fileName);
				tempFile.setAttribute("content-type", dataHandler.getContentType());
				Files.copyRange(dataHandler.getInputStream(), tempFile.getOutputStream(), 4096);			
			} catch (Exception e) {		
				throw new RuntimeException(e);
			} 
		}	
		// The engine takes type before the file here, unlike the order of this method's own
		// parameters.
		return engine.extractSave(serviceId,sessionId,type,tempFile);
	}

	@Override
	public String getDownloadParam(String serviceId, String sessionId,String type) {	
		return engine.getDownloadParam(serviceId, sessionId, type);
	}

	/**
	 * The returned DataHandler is passed through from the engine as it is.
	 */
	@Override
	public DataHandler download(String serviceId, String sessionId,String[] params,String type) {	
		return engine.download(serviceId, sessionId, params, type);
	}
	
}

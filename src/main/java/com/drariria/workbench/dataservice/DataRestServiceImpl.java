/*
 * Exposes the REST operations for data services by forwarding each call to a single DataEngine
 * created with the instance. Single-record calls pass their arguments straight through. Batch
 * calls first parse a JSON string shaped like {"params":[...],"data":[[...],...]} into a name
 * array and a row matrix. The file-bearing calls copy the request's root multipart attachment into
 * an EFile before handing it to the engine. Parse and copy failures are printed and answered with
 * null rather than thrown.
 */
package com.drariria.workbench.dataservice;

import com.drariria.Connection;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.workbench.ObjectManager;
import com.evdedex.EFile;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import java.util.Iterator;
import java.util.Map;

import javax.mail.internet.MimeUtility;

import org.apache.cxf.jaxrs.ext.multipart.MultipartBody;

public class DataRestServiceImpl implements DataRestService
{
	/**
	 * Shared by every call on this instance; each engine call receives the service and session
	 * ids, so this class keeps no per-request state of its own.
	 */
	private DataEngine engine = null;

	public DataRestServiceImpl()
	{
		engine = new DataEngine();
	}

	@Override
	public String getDeleteParam(String serviceId, String sessionId, String type)
	{
		return engine.getDeleteParam(serviceId, sessionId, type);
	}

	@Override
	public String delete(String serviceId, String sessionId, String[] params, String type)
	{
		return engine.delete(serviceId, sessionId, params, type);
	}

	@Override
	public String batchDelete(String serviceId, String sessionId, String param, String type)
	{
		try
		{
			// Expects an object with a "params" array of strings and a "data" array of string
			// arrays; a missing key or a non-string element throws JSONException, which is printed
			// and becomes a null return.
			JSONObject paramJSON = new JSONObject(param);
			JSONArray paramArray = paramJSON.getJSONArray("params");
			JSONArray dataArray = paramJSON.getJSONArray("data");
			String params[] = new String[paramArray.length()];
			for (int i = 0; i < paramArray.length(); i++)
			{
				params[i] = paramArray.getString(i);
			}
			JSONArray[] dataArrays = new JSONArray[dataArray.length()];
			// Every row is sized by the first row's length, so data [["1","2"],["3","4"]] gives a
			// 2x2 matrix. An empty data array makes get(0) throw, and a later row longer than the
			// first runs past its row; both end in null. A shorter row leaves trailing nulls.
			String dataValues[][] = new String[dataArray.length()][((JSONArray) dataArray.get(0)).length()];
			for (int i = 0; i < dataArray.length(); i++)
			{
				dataArrays[i] = (JSONArray) dataArray.get(i);
				for (int j = 0; j < dataArrays[i].length(); j++)
				{
					dataValues[i][j] = dataArrays[i].getString(j);
				}
			}
			return engine.batchDelete(serviceId, sessionId, params, dataValues, type);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getInsertParam(String serviceId, String sessionId, String type)
	{
		return engine.getInsertParam(serviceId, sessionId, type);
	}

	@Override
	public String insert(String serviceId, String sessionId, String[] params, String type)
	{
		// Same engine insert as insertWithFile, with null in place of the EFile.
		return engine.insert(serviceId, sessionId, params, null, type);
	}

	@Override
	public String insertWithFile(String serviceId, String sessionId, String param, String type, MultipartBody body)
	{

		// Created before parsing so the attachment can be written into it; it reaches the engine
		// only when every step below succeeds.
		EFile tempFile = new EFile();
		try
		{
			JSONObject paramJSON = new JSONObject(param);
			JSONArray paramArray = paramJSON.getJSONArray("params");
			String params[] = new String[paramArray.length()];
			for (int i = 0; i < paramArray.length(); i++)
			{
				params[i] = paramArray.getString(i);
			}
			// The name-to-value map is used only to find the BLOB column; the original params
			// array is what goes to the engine.
			Param paramMap = DataEngine.convert2Param(params);
			
			// Loads the service definition through the "plat" connection so the metadata of its
			// source object's table can show which parameter holds a BLOB.
			Connection conPlat = ObjectManager.getConnection("plat");
			DataService sv = DataServiceFactory.getInstance().getDataService(conPlat, serviceId);
			MetaTable mt = MetaFactory.getMetaTable(sv.getSourceObject());
			
			// the file name is taken from the value of the first BLOB column
			String fileName="";
			for(Iterator<Map.Entry<String, Object>> iter=paramMap.entrySet().iterator();iter.hasNext();)
			{
				Map.Entry<String, Object> entry = iter.next();
				String name = entry.getKey();
				MetaColumn col = mt.getColumnByName(name);
				// Parameter names that match no column of the table are skipped.
				if(col!=null && col.getDataType()==DataType.BLOB)
				{
					fileName = paramMap.getStr(name);
					break;
				}
				
			}
			
			// Decodes MIME encoded-word text so an encoded client file name is stored readable;
			// text that is not encoded passes through unchanged.
			fileName = MimeUtility.decodeText(fileName);
			tempFile.setAttribute("file-name", fileName);
			// A null body, or one without a root attachment, throws here; it is caught and null is
			// returned.
			tempFile.setAttribute("content-type", body.getRootAttachment().getDataHandler().getContentType());
			// Copies the attachment stream into the EFile in 4096-byte steps, so the file is
			// complete before the engine sees it.
			Files.copyRange(body.getRootAttachment().getDataHandler().getInputStream(), tempFile.getOutputStream(), 4096);
			return engine.insert(serviceId, sessionId, params, tempFile, type);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String batchInsert(String serviceId, String sessionId, String param, String type)
	{
		try
		{
			JSONObject paramJSON = new JSONObject(param);
			JSONArray paramArray = paramJSON.getJSONArray("params");
			JSONArray dataArray = paramJSON.getJSONArray("data");
			String params[] = new String[paramArray.length()];
			for (int i = 0; i < paramArray.length(); i++)
			{
				params[i] = paramArray.getString(i);
			}
			JSONArray[] dataArrays = new JSONArray[dataArray.length()];
			String dataValues[][] = new String[dataArray.length()][((JSONArray) dataArray.get(0)).length()];
			for (int i = 0; i < dataArray.length(); i++)
			{
				dataArrays[i] = (JSONArray) dataArray.get(i);
				for (int j = 0; j < dataArrays[i].length(); j++)
				{
					dataValues[i][j] = dataArrays[i].getString(j);
				}
			}
			return engine.batchInsert(serviceId, sessionId, params, dataValues, type);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getUpdateParam(String serviceId, String sessionId, String type)
	{
		return engine.getUpdateParam(serviceId, sessionId, type);
	}

	@Override
	public String update(String serviceId, String sessionId, String[] params, String type)
	{
		// Same engine update as updateWithFile, with null in place of the EFile.
		return engine.update(serviceId, sessionId, params, null, type);
	}

	@Override
	public String updateWithFile(String serviceId, String sessionId, String[] params, String type, MultipartBody body)
	{

		EFile tempFile = new EFile();
		InputStream is = null;
		// Each pass writes exactly the count that read returned, so a short final read is not
		// padded.
		byte[] buffer = new byte[1024];
		OutputStream os = null;
		try
		{
			// With no body, the update still runs with an empty temp file. A copy failure is
			// printed and returns null.
			if (body != null)
			{
				is = body.getRootAttachment().getDataHandler().getInputStream();
				os = new FileOutputStream(tempFile.getFile());
				int length = -1;
				while ((length = is.read(buffer)) != -1)
				{
					os.write(buffer, 0, length);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			// Both streams are closed before the engine call so the file's bytes are flushed and
			// the handle released; closeQuietly ignores the nulls left when body is null.
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}

		return engine.update(serviceId, sessionId, params, tempFile, type);
	}

	@Override
	public String batchUpdate(String serviceId, String sessionId, String param, String type)
	{
		try
		{
			JSONObject paramJSON = new JSONObject(param);
			JSONArray paramArray = paramJSON.getJSONArray("params");
			JSONArray dataArray = paramJSON.getJSONArray("data");
			String params[] = new String[paramArray.length()];
			for (int i = 0; i < paramArray.length(); i++)
			{
				params[i] = paramArray.getString(i);
			}
			JSONArray[] dataArrays = new JSONArray[dataArray.length()];
			String dataValues[][] = new String[dataArray.length()][((JSONArray) dataArray.get(0)).length()];
			for (int i = 0; i < dataArray.length(); i++)
			{
				dataArrays[i] = (JSONArray) dataArray.get(i);
				for (int j = 0; j < dataArrays[i].length(); j++)
				{
					dataValues[i][j] = dataArrays[i].getString(j);
				}
			}
			return engine.batchUpdate(serviceId, sessionId, params, dataValues, type);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getQueryParam(String serviceId, String sessionId, String type)
	{
		return engine.getQueryParam(serviceId, sessionId, type);
	}

	@Override
	public String query(String serviceId, String sessionId, String[] params)
	{
		return engine.query(serviceId, sessionId, params);
	}

	@Override
	public String getHandleParam(String serviceId, String sessionId, String type)
	{
		return engine.getHandleParam(serviceId, sessionId, type);
	}

	@Override
	public String handle(String serviceId, String sessionId, String[] params, String data)
	{
		return engine.handle(serviceId, sessionId, params, data);
	}

	@Override
	public String extractSave(String serviceId, String sessionId, String type, MultipartBody body)
	{
		// Same copy-to-temp-file sequence as updateWithFile, ending in extractSave instead of
		// update.
		EFile tempFile = new EFile();
		InputStream is = null;
		byte[] buffer = new byte[1024];
		OutputStream os = null;
		try
		{
			// With no body, extractSave still runs with an empty temp file. A copy failure is
			// printed and returns null.
			if (body != null)
			{
				is = body.getRootAttachment().getDataHandler().getInputStream();
				os = new FileOutputStream(tempFile.getFile());
				int length = -1;
				while ((length = is.read(buffer)) != -1)
				{
					os.write(buffer, 0, length);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
		// Runs only after the finally block has closed both streams, so the engine reads the
		// complete file.
		return engine.extractSave(serviceId, sessionId, type, tempFile);
	}

}

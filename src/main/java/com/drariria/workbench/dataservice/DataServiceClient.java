/*
 * Moves table data between local databases and a remote data service whose settings come from a
 * DataService loaded through DataServiceFactory. execute picks the direction from the service's
 * interface type: type "2" downloads JSON from the service address and writes mapped rows into
 * local tables, and any other type runs the configured queries and sends each result table to the
 * service. Both paths use request for the HTTP exchange, and use the DataService's format/unformat
 * and trans/transQuery to convert between service names and local names. Connections are pooled
 * per link name for one call and closed when it ends. wsGetData is a separate static path that
 * calls a SOAP getData operation.
 */
package com.drariria.workbench.dataservice;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.KingleException;
import com.drariria.bi.ExtractSave;
import com.drariria.bi.QueryExtend;
import com.drariria.bi.QueryExtendFactory;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.ui.core.utils.Param;
import org.json.JSONArray;
import org.json.JSONObject;
import com.tallelio.query.ParamNode;
import com.tallelio.query.Query;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.jaxws.endpoint.dynamic.JaxWsDynamicClientFactory;

/**
 * @description: DataServiceClient运行时，数据服务客户端，用来完成与sservice间的交互
 */
public class DataServiceClient {
	/** *//** 数据服务实例 */
	DataService ds=null;
	/**
	 * 构造函数
	 * 
	 * @param conPlat 平台库的数据库连接
	 * @param dataServiceId 数据服务对象的Id
	 */
	public DataServiceClient(Connection conPlat, String dataServiceId) {
		// The factory serves the service from its cache or loads it from the platform tables; an
		// unknown id throws, and an id with no object node yields an uncached service with no
		// access or mapping settings.
		ds=DataServiceFactory.getInstance().getDataService(conPlat,dataServiceId);
	}
	/** *//**
	 * 向服务器端请求数据<br>
	 * GET、DELETE、PUT方式是通过QueryString形式提交请求参数； <br>
	 * POST方式是通过请求消息体主体重传递参数。
	 * @param url 请求的URL地址,param 请求参数的 Map
	 * @return 返回请求串。
	 * @throws KingleException
	 */
	private String  request(String url, HashMap<String,String> param) throws KingleException {
		// A blank address fails before any connection is made.
		if(url.trim().length()==0)throw new KingleException("数据服务'"+ds.getLogicName()+"'地址未设。");
		String response = null;
		HttpClient httpclient = new HttpClient(); 
		httpclient.getParams().setContentCharset("UTF-8");
		HttpMethod httpMethod=null;
		// Interface type codes: 0 POST, 1 PUT, 2 GET, 3 DELETE; the type string must parse as an
		// int or NumberFormatException escapes.
		int	interfaceType=Integer.parseInt(ds.getInterfaceType());			
		switch(interfaceType){
			case 0://POST
				httpMethod= new PostMethod(url);
				break;
			case 1://PUT
				httpMethod= new PutMethod(url);
				break;
			case 2://GET
				httpMethod= new GetMethod(url);
				break;
			case 3://Delete
				httpMethod= new DeleteMethod(url);
				break;
		}
		// Every map entry becomes one name/value pair; POST sends them form-encoded in the body,
		// and the other methods set them as the query string, replacing any query already in url.
		// download passes an empty map, so the query it appends survives.
		if(param.size()>0){
			NameValuePair[] nv=new NameValuePair[param.size()];
			int index=0;
			for(String key:param.keySet()){
				nv[index++]=new NameValuePair(key,param.get(key));
			}
			if(interfaceType==0)
				((PostMethod)httpMethod).setRequestBody(nv);
			else
				httpMethod.setQueryString(nv);
		}
		// Only the non-POST methods set the default retry handler explicitly.
		if(interfaceType>0)
			httpMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,new DefaultHttpMethodRetryHandler());
		try {
			int statusCode = httpclient.executeMethod(httpMethod);
			// Only status 200 counts as success; any other code, such as 204 or 302, is raised
			// with the status line as its message.
			if (statusCode == HttpStatus.SC_OK) {
				// The reply body is decoded as GBK, while request content is sent as UTF-8.
				response = new String(httpMethod.getResponseBody(),"GBK");
			} else {
				throw new KingleException(httpMethod.getStatusLine().toString());
			}
		} catch (HttpException e) {
			throw new KingleException("网络协议不对或者返回的内容无效");
		} catch (IOException e) {
			throw new KingleException("无法连接到服务器，网络故障或被防火墙阻隔。");
		}catch (java.lang.IllegalArgumentException e) {
			throw new KingleException("数据服务'"+ds.getLogicName()+"'地址设置错误，请系统管理员重新设置。");
		}finally {
			// Runs on every path, so the connection is released even when an exception is thrown.
			httpMethod.releaseConnection();
		}
		return response;
	}
	
	/** *//**
	 * 数据格式转换并且插入到数据库中<br>
	 * 将JSON对象的数据列名（服务）映射成SQL列名（平台）后，更新到本地数据库中。
	 * @param 	param 	 Param 参数包装类<br>
	 * @throws KingleException
	 */	
	private void download(Param param) throws KingleException {
		HashMap<String,Connection> conPool=new HashMap();
		HashMap<String,String> params=new HashMap();
		String url=ds.getServerAddress();
		if(!ds.getInterfaceType().equals("0")&&param.have("dataId"))
			url+=(url.indexOf("?")==-1?"?":"&")+param.getString("dataId");
		String data = request(url,params);
		try {
			Connection conLocal=null;
			JSONObject json=null;
			try{
				// unformat converts the reply text to JSON; its error message is prefixed so it
				// reads as a server failure.
				json=ds.unformat(data);
			}catch(KingleException ec){
				throw new KingleException("服务器"+ec.getMessage());
			}
			// The reply must carry a boolean "success", and a "message" when it is false.
			if (!json.getBoolean("success"))
				throw new KingleException("服务器错误!"+json.getString("message"));
			ExtractSave extSave = new ExtractSave( param);
			JSONArray tables=json.getJSONArray("table");
			MetaTable mt;
			String mapName=null;
			// Each configured source table is matched by its mapped service name against the
			// reply's "table" array; the first match wins, and a table absent from the reply is
			// skipped rather than treated as an error.
			for(String tableId:ds.getDataSouces()){
				mt=MetaFactory.getObject(tableId);
				if(mt==null) throw new KingleException("当前服务‘"+ds.getLogicName()+"’所需要的表"+tableId+"在数据库中未能找到！");
				mapName=ds.transQuery(tableId);
				JSONArray rows = null;
				JSONObject table = null;
				for(int i=0;i<tables.length();i++){
					table=tables.getJSONObject(i);
					if(table.getString("name").equals(mapName)){
						rows=table.getJSONArray("row");		
						break;
					}
				}
				if (rows == null ) continue;
				// One connection per database link is opened with auto-commit off, so all tables
				// on the same link are committed or rolled back together at the end.
				if(conPool.containsKey(mt.getDblink())){
					conLocal=conPool.get(mt.getDblink());
				}else{
					conLocal=param.getConnection(mt.getDblink());
					conLocal.setAutoCommit(false);
				    conPool.put(mt.getDblink(), conLocal);
				}
				// The writer reads the target connection and table from param, so both must be set
				// before init for each table.
				param.set("local", conLocal);
				param.set("tableId", mt.getId());
				extSave.init(param);
				JSONObject row=null;
				for (int i = 0; i < rows.length(); i++) {
					row=rows.getJSONObject(i);
					HashMap<String,Object> vmap=new HashMap();
					Iterator it = row.keys();
					String vname = null;
					String columnId = null;
					MetaColumn mc = null;
					// Every key in a row must map to an existing column; an unmapped or deleted
					// column aborts the download and rolls back every pooled link.
					while (it.hasNext()) {
						vname = it.next().toString();
						columnId = ds.trans(mapName, vname);
						if(columnId==null) throw new KingleException("服务‘"+ds.getLogicName()+"’获得的数据列"+vname+"未在当前服务中映射");
						mc = mt.getColumn(columnId);
						if(mc==null) throw new KingleException("服务‘"+ds.getLogicName()+"’获得的数据列"+vname+"在本地数据库中已删除");
						// Values are keyed by the column's physical name; both arrays below come
						// from the same map, so their orders match.
						vmap.put(mc.getPname(),row.get(vname));
					}
					String[] columnName = vmap.keySet().toArray(new String[vmap.size()]);
					Object[] values = vmap.values().toArray();
					extSave.save(param,columnName,values);
				}
			}
			// Commits are issued only after every table has been written.
			for(Connection con:conPool.values()){
				con.commit();
			}
		} catch (Exception e) {
			// Rollback errors are swallowed so that the original exception is rethrown; other
			// exception types are wrapped with their message only.
			for(Connection con:conPool.values()){
				try {
					con.rollback();
				} catch (SQLException e1) {
				}
			}
			KingleException ke=null;
			if(e instanceof KingleException)
				ke=(KingleException) e;
			else
				ke=new KingleException(e.getMessage());
			throw ke;
		} finally{
			// Auto-commit is restored before each pooled connection is closed.
			for(Connection con:conPool.values()){
				try {
					con.setAutoCommit(true);
				} catch (SQLException e1) {
				}
				con.close();
			}
		}
	}
	
	/**
	 * 执行数据源查询，将结果列名映射后上传到服务器。
	 * @param param Param 参数包装类
	 * @throws KingleException
	 */
	private void upload(Param param) throws KingleException {
		// The lanbeza object is handed to parseSql to build each query's SQL.
		Lanbeza lanbeza=(Lanbeza)param.get("lanbeza");
		HashMap<String,Connection> conPool=new HashMap();
		try {
			Connection conPlat = param.getConnection("plat");
			// The platform connection is pooled under "plat" so it is closed with the others in
			// finally.
			conPool.put("plat", conPlat);
			QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
			JSONArray dataset = new JSONArray();
			Connection conLocal=null;
			for (String queryId : ds.getDataSouces()) {
				JSONObject table=new JSONObject();
				QueryExtend QE = queryEF.getQueryExtend(conPlat, queryId);
				Query query=QE.getQuery();
		        ParamNode[] pa=query.getParamNode(); 
		        Map<String, String> paramMap = null;
		        String dataId=param.getStr("dataId");
		        // dataId holds values joined by the navigator separator, assigned in order only to
		        // parameters flagged not-null: with parameters a (nullable), b and c and values 7
		        // and 9, b=7 and c=9; extra values are ignored.
		        if(dataId.length()>0&&pa!=null&&pa.length>0){
		        	paramMap=new HashMap();
		        	String[] datas=param.getStr("dataId").split(NavgatorHandler.dataIdSeprator);
		        	int j=0;
		        	for(int i=0;i<pa.length&&j<datas.length;i++){
		        		if(pa[i].isNotNull()){
		        			paramMap.put(pa[i].getParamName(), datas[j]);
		        			j++;
		        		}
		        	}
		        }
		        // Queries on the same server share one connection within this call.
		        String server=QE.getServer(conPlat, queryId);
		        if(conPool.containsKey(server)){
		        	conLocal=conPool.get(server);
				}else{
					conLocal=param.getConnection(server);
					conPool.put(server, conLocal);
				}				
		        table.put("name", ds.transQuery(queryId));
		        // The titles are rewritten to service names after parseSql, so cell j of every row
		        // is stored under the service name of column j.
		        String[] title=query.getCells();
		        String sql =QE.parseSql(lanbeza, conLocal,title, paramMap);
		        for(int i=0;i<title.length;i++){
		        	title[i]=ds.trans(queryId, title[i]);
		        }
	        	
				String[][] resultSet = conLocal.get(sql, null);
				JSONArray rows = new JSONArray();
				for (String[] cells : resultSet) {
					JSONObject row = new JSONObject();
					for(int j=0;j<cells.length;j++){
						row.put(title[j], cells[j]);
					}
					rows.put(row);
				}
				table.put("row", rows);
				dataset = new JSONArray();
				dataset.put(table);
				// dataset is rebuilt for each source, so each request carries only the current
				// table.
				JSONObject datasets = new JSONObject();
				datasets.put("table", dataset);
				HashMap<String,String> params=new HashMap<String,String>();
				// The table set is encoded by the service's format and sent as the single "data"
				// field.
				params.put("data", ds.format(datasets));
				String result = request(ds.getServerAddress(),params);
				// An empty reply counts as success; a non-empty one must decode with success true,
				// or the loop stops and later sources are not sent.
				if(result.length()>0){
					JSONObject res=ds.unformat(result);	
					if(!res.getBoolean("success")) throw new KingleException("服务器报错："+res.getString("message"));	
				}
			}
		} catch (Exception e) {
			KingleException ke=null;
			if(e instanceof KingleException)
				ke=(KingleException) e;
			else
				ke=new KingleException(e.getMessage());
			throw ke;
		} finally{	
			// These connections are closed without commit or rollback, since their auto-commit
			// setting is never changed here.
			for(Connection con:conPool.values()){
				con.close();
			}
		}
	}
			
	/** *//**
	 * 接口类型为GET时从服务器获取数据并更新本地库，否则将本地数据上传到服务器。
	 * @param param Param 参数包装类，其中dataId参数可能为空或者有值。当为空时，直接向指定的URI地址发送请求，
	 * 否则，就将dataId参数直接加到URI后面，向指定的URI地址发送请求。
	 * @see  Param
	 * @throws KingleException
	 */	
	public void execute(Param param) throws KingleException {
		// Only type "2" (GET) downloads; POST, PUT and DELETE all upload.
		if(ds.getInterfaceType().equals("2"))
			download(param);
		else
			upload(param);
	}
	
	/**
	 * Invokes getData at the WSDL with the service id and a flat list of alternating keys and
	 * values ({a=1} becomes [a, 1]), then parses the first result from XML into rows. Any failure
	 * is printed and an empty 0x0 array is returned instead of an exception.
	 */
	public static String[][] wsGetData(String serviceId,String wsdlURL,HashMap<?,?> params) {
		String[][] data=new String[0][0];
		JaxWsDynamicClientFactory dynamicClient=JaxWsDynamicClientFactory.newInstance();
		try {
			Client client=dynamicClient.createClient(new URL(wsdlURL));
			ArrayList args=new ArrayList();
			if(params!=null)
				for(Object e:params.entrySet()){
					args.add(((Map.Entry) e).getKey());
					args.add(((Map.Entry) e).getValue());
				}
			Object[] results=client.invoke("getData", new Object[]{serviceId,args});
			data=WSUtils.XML2Array(results[0].toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
}

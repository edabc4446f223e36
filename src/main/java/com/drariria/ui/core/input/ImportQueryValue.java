/*
 * Runs a configured query and returns its first result row as a map from each query cell name to
 * that row's value. The query definition and its server come from the extension factory, and the
 * connection for that server comes from the request parameters. The SQL is built from the cell
 * list plus optional import conditions. Any exception is printed and swallowed, which leaves an
 * empty map.
 */
package com.drariria.ui.core.input;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.bi.QueryExtend;
import com.drariria.bi.QueryExtendFactory;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Factory;
import com.tallelio.query.Query;

import java.util.HashMap;
import java.util.Map;

public class ImportQueryValue {

    public static HashMap<String,String> getImportQueryValue( Param param,
    		Connection conPlat,String queryId,String importData,String importItem) {
		Lanbeza lanbeza = (Lanbeza)param.get("lanbeza");
		String[] title=null;
		String[][] importArr=null;
		HashMap<String,String> impMap=new HashMap<String,String>();
		Connection conTemp = null;

		try {
			QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
			QueryExtend QE = queryEF.getQueryExtend(conPlat, queryId);
			Query query = QE.getQuery();
			String server = QE.getServer(conPlat, queryId);
			
			conTemp = param.getConnection(server);
			Map p = Factory.newHashMap();
			// Without an import item the condition map stays empty, so the SQL is parsed without
			// import conditions.
			if(importItem!=null){
				p = QE.getQueryImportCondition(String.valueOf(queryId), importItem, importData);
			}
			
			title=query.getCells();
			String sql = QE.parseSql(lanbeza, conPlat,title, p);
			importArr=conTemp.get(sql, null);

		} catch (Exception e) {
			e.printStackTrace();
		} 
		if((importArr==null)||(importArr.length==0)){
			return impMap;	
		}else{
			// Only row 0 is read, and values are paired with titles by position, so the row needs
			// at least title.length entries.
			for(int i=0;i<title.length;i++){		
				String value=importArr[0][i];
				impMap.put(title[i],value);	
			}
			return impMap;	
		}

	}

}

/*
 * Loads source and schema_name of one app_olap row by object_id. Any failure, including an unknown
 * id, is swallowed, leaving content "" and name null.
 */
package com.drariria.bi;

import com.drariria.Connection;
import com.drariria.KingleException;

import java.io.Serializable;

public class OLAP implements Serializable {
	
	String olapContent = "";
	
	String name = null;
	
	public OLAP(Connection conPlat, String olap_id) {
		try {
			Object[] result = conPlat.getLarge("select source,schema_name from $[plat].app_olap where object_id=?",
					new String[] { olap_id });
			if (result.length == 0) {
				throw new KingleException("无查询结果", "输入的 olap_id 不存在,请检查重新输入");
			}
			// Indexes follow the select order: source, then schema_name.
			olapContent = result[0].toString();
			name = result[1].toString();
		} catch (Exception e) {
		}
	}

	public String getContent() {
		return olapContent;
	}
	/**
	 * 可能返回null
	 * @return
	 */
	public String getName() {
		return name;
	}
	
	
}

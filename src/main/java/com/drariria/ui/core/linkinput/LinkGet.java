/*
 * Extends AbstractGet so that reading a master record also reads the rows of every sub input. The
 * master row's primary key values are placed in param as "pmkValue" only for the duration of the
 * sub getData calls. The results are joined under "subData".
 */
package com.drariria.ui.core.linkinput;

import com.drariria.Err;
import com.drariria.database.Column;
import com.drariria.database.MetaFactory;
import com.drariria.ui.core.input.AbstractGet;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.json.JSONPart;

/**
 * 负责从数据库获取数据，封装成JSONPart之后返回
 */
public class LinkGet extends AbstractGet {
	protected SubInput[] sub = null;
	public LinkGet(AbstractInput input,SubInput[] sub){
		super(input);
		this.sub = sub;
	}
	@Override
	protected String[] getMiddleData(Param param, JSONPart jp,String[] params) throws Err {
		String[] resultSet = super.getMiddleData(param, jp,params);
		// No master row means there are no keys to look up sub rows by.
		if (resultSet==null || resultSet.length<=0) return resultSet;
		Column[] pmks = MetaFactory.getObject(tableId).getPrimaryKeys();
		String[] values = new String[pmks.length];
		InputColumn[] cols = ai.getColumns(this);
		for (int m = 0;m<pmks.length;m++){
			int id = pmks[m].getId();
			for (int i = 0;i<cols.length;i++){
				if (cols[i].getId() == id){
					values[m] = resultSet[i]; 
					break;
				}
			}
		}
		//put the primary key values of the result into param
		param.put("pmkValue", values);
		//execute subtable getdata(), return subData
		JSONPart subPart = new JSONPart();
		for (int i = 0;i<sub.length;i++){
			subPart.join(sub[i].getData(param));
		}
		jp.join("subData",subPart);
		//clear pmkValue param
		param.remove("pmkValue");
		return resultSet;
	}
	@Override
	public JSONPart getDefault(Param param, InputColumn[] columns) throws Err {
		JSONPart mainPart = super.getDefault(param, columns);
		JSONPart subPart = new JSONPart();
		for (int i = 0;i<sub.length;i++){
			subPart.join(sub[i].getDefault(param));
		}
		return mainPart.join("subData",subPart);
	}

}

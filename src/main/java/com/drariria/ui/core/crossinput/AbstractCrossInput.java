/*
 * List editor that expands one or two constraint queries into every combination of their values,
 * then merges in the rows the list already returns, filling gaps with default rows. getQueryData
 * runs a query, finds the query column bound to an input column, and finds where that field sits
 * in the list. getData builds keys such as "a-x-" for each combination and matches list rows by
 * the same key. getModel adds a LockField map of the query-bound fields, plus form events.
 */
package com.drariria.ui.core.crossinput;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.Lanbeza;
import com.drariria.bi.QueryExtend;
import com.drariria.bi.QueryExtendFactory;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.list.ListColumn;
import com.drariria.ui.core.listinput.AbstractListInput;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.CtrlEvent;
import com.drariria.ui.core.utils.JSExtend;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Factory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.util.json.JSONValue;
import com.tallelio.query.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AbstractCrossInput extends AbstractListInput implements CrossInput {
	private static final long serialVersionUID = 1L;
	/**
	 * queryId1 is required; queryId2 is used only when it is non-empty and not "0".
	 */
	protected String queryId1="";
	protected String queryId2="";
	
	protected AbstractCrossInput(String objectId) throws Err {
		super(objectId);
	}
	@Override
	public void delete(Param param) throws Err {
	}
	
	@Override
	public void batchupdate(Param param) throws Err {
	}
	
	@Override
	public JSONPart upload(Param param) throws Err {
		return new JSONPart();
	}
	
	protected QueryColumn getQueryData (Param param, String queryId, Connection conPlat) throws Err{
		Lanbeza lanbeza=(Lanbeza) param.get("lanbeza");
		String qid=queryId;
		QueryExtend QE=QueryExtendFactory.getInstance().getQueryExtend(conPlat, queryId);
		// The query's server name picks which connection in param runs the SQL.
		String server = QE.getServer(conPlat,qid);
		Connection conTemp = param.getConnection(server);
		QueryColumn q=null;
		try{
			Query query=QE.getQuery();
			Map p = Factory.newHashMap();
			// An exportData value other than empty or -99999 restricts the query by export item
			// and data; otherwise all search conditions apply.
			if (param.have("exportData") && !param.getStr("exportData").equals("-99999") && !param.getStr("exportData").equals("")) {
				p = QE.getQueryImportCondition(qid, param.getStr("exportItem"), param.getStr("exportData"));
				p = QueryExtend.getQuerySearchCondition(lanbeza, conPlat, query, p);
			} else {
				p = QueryExtend.getAllQuerySearchCondition(lanbeza, conPlat,query, p);		
			}
			String[] titles = query.getCells();
			String sql=QE.parseSql(lanbeza, conPlat, titles, p);
			String[][] r = conTemp.get(sql);
			// An empty result is an error, so a cross table is never built from zero values.
			if(r==null||r.length==0)
				throw new Err(Err.DEFINED_ERROR,"指定的查询{0}未查到数据。",new String[]{query.getName()});
			String pName=null;
			int valueCol=-1;
			int index=-1;
			// The outer loop does not stop at a match, so if several titles bind to input columns,
			// the last one sets valueCol and pName.
			for(int i=0;i<titles.length;i++){
				for(InputColumn c:input.getColumns()){
					if(titles[i].equals(c.getQueryColumn())){
						valueCol=i;
						pName=c.getPname();
						break;
					}					
				}
			}
			if(valueCol==-1)
				throw new Err(Err.DEFINED_ERROR,"定制错误，指定的查询{0}未返回绑定列。",new String[]{query.getName()});
			
			
			ListColumn[] ls=list.getColumns();
			for(int i=0;i<ls.length;i++){
				if(pName.equals(ls[i].getPname())){
					index=i;
					break;
				}
			}
			if(index==-1)
				throw new Err(Err.DEFINED_ERROR,"定制错误，指定的查询{0}返回列未在列表中显示。",new String[]{query.getName()});
			//有两个或两个以上待查询的列
			if(titles.length>1){
				int textCol=valueCol==titles.length-1?0:valueCol+1;
				q =new QueryColumn(r,index,pName,valueCol,textCol);
				return q;
			}else{
				q =new QueryColumn(r,index,pName,valueCol);
				return q;
			}
		}catch(Exception e){
			throw Err.parse(e);
		}
	}

	
	@Override
	public JSONPart getData(Param param) throws Err {
		// limit is forced before list.getData runs, so one page holds up to 500 list rows.
		param.set("limit", 500);//交叉表的每一页数量固定为500
		JSONPart part = new JSONPart("data","[[]]");//空值
		Connection conPlat = param.getConnection("plat");;
		QueryColumn q1=null,q2=null;
		ListColumn[] ls=list.getColumns();
		try {
			String[][] r=null;//从查询取值
			int[] pos=null;//查询取值放行在行中的位置
			q1= getQueryData(param, queryId1, conPlat);
			if(q1.isCombine&&!ls[0].isCombine())
				ls[0].setCombineState("-1", "query", true);
			if(queryId2.length()>0&&!queryId2.equals("0")){
				q2= getQueryData(param, queryId2, conPlat);
				if(q2.isCombine&&!ls[1].isCombine())
					ls[1].setCombineState("-1", "query", true);
				// Cartesian product: q1 values {a,b} and q2 values {x,y,z} give 6 rows, where row
				// 0 has key "a-x-", cell 1 "a" and cell 2 "x".
				int qlen = q1.values.length;
				r = new String[qlen*q2.values.length][3];
				// Each pos is the list index plus one, because position 0 of every data row is the
				// row ID.
				pos = new int[]{q1.index+1,q2.index+1};//第一列pos==0 是对应关系ID 从第二列开始；
				int k=0;
				for(int i=0;i<qlen;i++)
					for(int j=0;j<q2.values.length;j++){
						r[k][1]=q1.values[i][q1.valueColumn];
						r[k][2]=q2.values[j][q2.valueColumn];
						r[k][0]=r[k][1]+"-"+r[k][2]+"-";
						k++;
					}
			}else{
				r = new String[q1.values.length][2];
				pos=new int[]{q1.index+1};
				for(int i=0;i<r.length;i++){
					r[i][1]=q1.values[i][q1.valueColumn];
					r[i][0]=r[i][1]+"-";
				}
			}
			
			JSONPart jpa = list.getData(param);
			JSONArray jarr;
			// puredata mode yields a bare array; otherwise the rows sit under "data" in an object
			// that is kept and reused for the reply.
			boolean isPure = param.getStr("DataPartMode").equals("puredata");
			JSONObject js=null;
			if(isPure)
				jarr = new JSONArray(jpa.getBuilder().toString()); 
			else{
				js = jpa.toJSONObject();
				jarr = js.getJSONArray("data");
			}
			
			boolean haveData = jarr.length()>0; 
			JSONArray in;
			
			//把datalist已返回数据存入hashmap，key为组合起来的各列数据
			HashMap<String, JSONArray> hm = new HashMap<String, JSONArray>();
			if(haveData){
				in=null;
				for(int i=0;i<jarr.length();i++){
					in = jarr.getJSONArray(i);
					StringBuilder sb = new StringBuilder();
					for(int j=0;j<pos.length;j++){
						// Combined list cells not set from a query hold objects whose "value"
						// forms the key, and plain cells use their string; both produce keys in
						// r[i][0]'s format.
						if (ls[pos[j]-1].isCombine() && !ls[pos[j]-1].getSignConstraintName().equals("query")) {
							sb.append(in.getJSONObject(pos[j]).getString("value")).append("-");
						}else{
							sb.append(in.optString(pos[j])).append("-");
						}
					}
					// When two list rows share a key, the later one is kept.
					hm.put(sb.toString(),in);
				}
			}
			
			//最后要返回的数组
			JSONArray njarr = new JSONArray(),irr;
			// defaultData is never filled, so cloneDefaultData rebuilds the default row for each
			// missing combination.
			JSONArray defaultData = new JSONArray();//没有值得列使用默认值
			for(int i=0;i<r.length;i++){
				irr =null;
				if(haveData)
					irr = hm.get(r[i][0]);
				// Combinations with no saved row get a default row. Their plain value cells are
				// filled here, and combined value cells are overwritten below.
				if(irr==null){
					irr = cloneDefaultData(param,defaultData);
					if(!q1.isCombine)
						irr.put(pos[0],r[i][1]);
					if(q2!=null&&!q2.isCombine)
						irr.put(pos[1],r[i][2]);
				}
				// Combined query cells always get the text/value JSON from the query map, even on
				// rows that came from the list.
				if(q1.isCombine)
					irr.put(pos[0],q1.trans(r[i][1]));
				if(q2!=null&&q2.isCombine)
					irr.put(pos[1],q2.trans(r[i][2]));
				njarr.put(irr);				
			}
			if(isPure)
				part =new JSONPart(njarr.toString());			
			else{
				js.put("data", njarr);
				part = new JSONPart(js);
			}
			
			
		} catch (Err e) {
			// An Err numbered 1720858 is swallowed and part is returned as it stands, by default
			// the empty [[]] data; every other Err propagates.
			if(e.getErrorNumber()!=1720858)
				throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw Err.parse(e);
		}
		return part;
	}
	
	
	/**
	 * Builds a default row: an empty ID cell, then each list column's default taken by pname from
	 * getDefault's "data" object, or "" when absent or when that object can't be read. A non-empty
	 * defaultData is simply copied instead.
	 */
	protected JSONArray cloneDefaultData(Param param,JSONArray defaultData) throws JSONException, Err{
		JSONArray cl = new JSONArray();
		if(defaultData.length()==0){
			JSONObject js =null;
			try {
				js = getDefault(param).toJSONObject().getJSONObject("data");
			} catch (JSONException e) {
				js = new JSONObject();
			}
			ListColumn[] ls = list.getColumns();
			cl.put("");//先填充一列ID
			for(int i=0;i<ls.length;i++){
				if(js.has(ls[i].getPname()))
					cl.put(js.get(ls[i].getPname()));
				else
					cl.put("");
			}
		}
		for(int i=0;i<defaultData.length();i++)
			cl.put(defaultData.get(i));
		return cl;
	}
	
	@Override
	public JSONPart getModel(Param param) throws Err {
		//交叉表加锁，只有查询联动列需要锁住
		JSONPart jpart = super.getModel(param);
		InputColumn[] ics = input.getColumns();
		ListColumn[] ls = list.getColumns();
		ArrayList<String> al= new ArrayList<String>();
		for(InputColumn c:ics)
			if(c.getQueryColumn()!=null&&!c.getQueryColumn().equals(""))
				for(ListColumn lc:ls)
					if(lc.getPname().equals(c.getPname()))
						al.add(c.getPname());
		StringBuilder sb = new StringBuilder();
		// LockField is built as JSON text such as {"city":true}, one entry per bound field that
		// also appears in the list.
		sb.append("{");
		for(int i=0;i<al.size();i++){
			if(i>0)
				sb.append(",");
			sb.append("\"").append(al.get(i)).append("\":true");
		}
		sb.append("}");
		jpart.join("LockField", new JSONValue(sb.toString()));
		Connection conPlat = param.getConnection("plat");
		if (JSExtend.getInstance().hasDefined(objectId)) {
			appendModelEvents(param, conPlat, jpart);
		}
		return jpart;
	}

	/**
	 * Holds one query's rows, the target list index and the value column; the five-argument
	 * constructor also maps each value to text/value JSON for combined display.
	 */
	public class QueryColumn{//某一个查询结果列的索引位置和其返回的内容
		String[][] values=null;
		int index=0;//在列表中的位置
		String pName=null;
		int valueColumn=0;//约束查询返回行中哪一列放的是值
		HashMap<String,JSONValue> map;//关联 field列的显示值 查询
		boolean isCombine=false;
		public QueryColumn(String[][] values, int index,String name, int valueCol,int textCol) {
			this.values = values;
			this.index = index;
			valueColumn = valueCol;
			pName =  name;
			isCombine=true;
			// If two rows share a value, the later row's text wins.
			map = new HashMap<String, JSONValue>(values.length);
			for(String[] r:values){
				map.put(r[valueCol],new JSONValue(CoreUtils.createTextValueJSON(r[textCol],r[valueCol])));
			}
		}
		
		public QueryColumn(String[][] values, int index,String name, int valueCol) {
			this.values = values;
			this.index = index;
			valueColumn = valueCol;
			pName =  name;
		}
		
		/**
		 * map exists only when the combining constructor was used; otherwise it is null and this
		 * call fails.
		 */
		public JSONValue trans(String value){
			return map.get(value);
		}
	}
	
	
	/**
	 * Adds only form-level events (field_name "0") under "events"; a JSONException becomes an Err
	 * with help text pointing to the JS extension setup.
	 */
	protected void appendModelEvents(Param param, Connection conPlat, JSONPart fixed) throws Err {
		Object[][] enventBody = conPlat.getLarges("select field_name,event_name,event_body,tab_id from $[plat].prg_jsext where object_id=?", new String[] { objectId });
		JSONObject formEvent = new JSONObject();
		try {
			for (int i = 0; i < enventBody.length; i++) {
				if (enventBody[i][0].toString().equals("0")) {
					CtrlEvent.parseEventBody(enventBody[i], CtrlEvent.isUserDefine("FormPanel", (String) enventBody[i][1]),
							CtrlEvent.getEvent("FormPanel", (String) enventBody[i][1]), formEvent);
				}
			}
			if (formEvent.length() > 0)
				fixed.join("events", formEvent);

		} catch (JSONException e) {
			throw new Err(Err.DEFINED_ERROR, "自定义事件解析错误", null, e,
					"<ol><li>1、返回应用管理->模块设计，点击js扩展。</li><li>2、查看语法</li></ol>");
		}
	}
}
